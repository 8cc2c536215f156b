package com.melrelix.wristband.ble.callback;

import android.content.Context;

import com.melrelix.wristband.ble.bean.TemperatureHistory;
import com.melrelix.wristband.ble.bean.WristbandHistory;
import com.melrelix.wristband.ble.bean.WristbandModule;
import com.melrelix.wristband.ble.interfaces.outside.OnChangeListener;
import com.melrelix.wristband.ble.interfaces.outside.OnConnStateListener;
import com.melrelix.wristband.ble.interfaces.outside.OnFirmwareUpgradeListener;
import com.melrelix.wristband.ble.interfaces.outside.OnReadAllHistoryDataListener;
import com.melrelix.wristband.ble.interfaces.outside.OnReadHistoryDataListener;
import com.melrelix.wristband.ble.interfaces.outside.OnReadValueListener;

/**
 * Some operations identify the device by MAC string and others by WristbandModule. The module
 * carries the cached config frame, whose getTotalRecord and getTotalTemperatureRecord give the
 * record counts that bound start and end in the history reads. Both return -1 when no config frame
 * is cached. hasTemperatureSensor on the module tells whether the temperature operations apply to
 * a device.
 */
public interface WristbandController {
    /**
     * Listen to the current connection status.
     * @param stateListener OnConnStateListener
     */
    void setOnConnStateListener(OnConnStateListener stateListener);

    /**
     * Start connect To the current Device.
     *
     * @param context  Context
     * @param device the bluetooth device to connect
     */
    void connect(Context context, WristbandModule device);

    /**
     * disConnect To the current Device.
     *
     * @param macAddress Device mac
     */
    void disConnect(String macAddress);

    /**
     * Send the password to the device for verification.
     *
     * @param password the password
     * @param macAddress Device mac
     */
    void sendPassword(String macAddress, String password);

    /**
     * Upgrades the firmware of the device at macAddress with the image in fileBuffer, reporting
     * back through upgradeListener.
     */
    void firmwareUpgrade(String macAddress, byte[] fileBuffer, OnFirmwareUpgradeListener upgradeListener);

    /**
     * Operation of shutting down device.
     *
     * @param macAddress Device mac
     * @param listener OnChangeListener
     */
    void powerOff(String macAddress, OnChangeListener listener);

    /**
     * Read over specify the length of historical data.
     *
     * @param wristbandModule Device
     * @param start start position
     * @param end end position
     * @param readHistoryDataListener OnReadHistoryDataListener
     */
    void readHistoryData(WristbandModule wristbandModule, int start, int end, OnReadHistoryDataListener<WristbandHistory> readHistoryDataListener);

    /**
     * Read all history data
     *
     * @param wristbandModule Device
     * @param readAllHistoryDataListener OnReadAllHistoryDataListener
     */
    void readAllHistoryData(WristbandModule wristbandModule, OnReadAllHistoryDataListener<WristbandHistory> readAllHistoryDataListener);

    /**
     * Read over specify the length of temperature historical data.
     *
     * @param module Device
     * @param start start position
     * @param end end position
     * @param readHistoryDataListener OnReadHistoryDataListener
     */
    void readTemperatureHistory(WristbandModule module, int start, int end,
                                OnReadHistoryDataListener<TemperatureHistory> readHistoryDataListener);

    /**
     * Read all temperature history data.
     *
     * @param wristbandModule Device
     * @param readAllHistoryDataListener OnReadAllHistoryDataListener
     */
    void readAllTemperatureHistory(WristbandModule wristbandModule,
                                   OnReadAllHistoryDataListener<TemperatureHistory> readAllHistoryDataListener);

    /**
     * reset device to factory settings
     *
     * @param wristbandModule Device
     * @param listener OnChangeListener
     */
    void resetDevice(WristbandModule wristbandModule, OnChangeListener listener);

    /**
     * Operation of storage switch.
     *
     * @param macAddress Device mac
     * @param mode open = true, otherwise false
     * @param listener OnChangeListener
     */
    void storageSwitch(String macAddress, boolean mode, OnChangeListener listener);

    /**
     * set temperature measure time interval.
     *
     * @param wristbandModule Device
     * @param second the interval in seconds
     * @param listener OnChangeListener
     */
    void setTempMeasureInterval(WristbandModule wristbandModule, int second, OnChangeListener listener);

    /**
     * read temperature measure time interval.
     *
     * @param wristbandModule Device
     * @param listener OnReadValueListener
     */
    void readTempeMeasureInterval(WristbandModule wristbandModule, OnReadValueListener<Integer> listener);

    /**
     *set Temperature Alarm Value.
     *
     * @param wristbandModule Device
     * @param temp the alarm temperature
     * @param listener OnChangeListener
     */
    void setTempAlarmValue(WristbandModule wristbandModule, float temp, OnChangeListener listener);

    /**
     *read Temperature Alarm Value.
     *
     * @param wristbandModule Device
     * @param listener OnReadValueListener
     */
    void readTempAlarmValue(WristbandModule wristbandModule, OnReadValueListener<Float> listener);

    /**
     *set Alarm Gear.
     *
     * @param wristbandModule Device
     * @param gear the alarm gear
     * @param listener OnChangeListener
     */
    void setAlarmGear(WristbandModule wristbandModule, int gear, OnChangeListener listener);

    /**
     *read Alarm Gear.
     *
     * @param wristbandModule Device
     * @param listener OnReadValueListener
     */
    void readAlarmGear(WristbandModule wristbandModule, OnReadValueListener<Integer> listener);
}
