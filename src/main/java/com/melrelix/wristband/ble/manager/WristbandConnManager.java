/*
 * Turns the public wristband commands into device requests over an established link. Most commands
 * record a numeric state for the address in the shared stateMap, register the caller's listener in
 * ConnectionRegistry and hand the request to WristbandCommand. onCharacteristicWrite reads that
 * state back: only state 7, which firmwareUpgrade sets, continues here, by passing each
 * acknowledged packet to UpgradeProgressRunnable, which drains pendingPackets. Requests that
 * cannot run, such as those for a module without a temperature sensor or with firmware below
 * version 3, answer the listener at once with a failure or a sentinel value and send nothing.
 */
package com.melrelix.wristband.ble.manager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import com.melrelix.wristband.ble.bean.TemperatureHistory;
import com.melrelix.wristband.ble.bean.WristbandHistory;
import com.melrelix.wristband.ble.bean.WristbandModule;
import com.melrelix.wristband.ble.common.BleThreadPool;
import com.melrelix.wristband.ble.callback.WristbandController;
import com.melrelix.wristband.ble.enums.ConnectionState;
import com.melrelix.wristband.ble.enums.ScanRecordFrameType;
import com.melrelix.wristband.ble.frames.ConfigFrame;
import com.melrelix.wristband.ble.interfaces.outside.OnChangeListener;
import com.melrelix.wristband.ble.interfaces.outside.OnConnStateListener;
import com.melrelix.wristband.ble.interfaces.outside.OnFirmwareUpgradeListener;
import com.melrelix.wristband.ble.interfaces.outside.OnReadAllHistoryDataListener;
import com.melrelix.wristband.ble.interfaces.outside.OnReadHistoryDataListener;
import com.melrelix.wristband.ble.interfaces.outside.OnReadValueListener;
import com.melrelix.wristband.ble.utils.Logger;

import java.util.ArrayList;
import java.util.LinkedList;

class WristbandConnManager extends BaseWristbandManager implements WristbandController {

    /**
     * Firmware packets still to be sent, filled by WristbandCommand.packageData. firmwareUpgrade
     * sends the first one and UpgradeProgressRunnable sends the rest one at a time; the queue is
     * cleared at the start of each upgrade.
     */
    LinkedList<byte[]> pendingPackets = new LinkedList<>();
    /**
     * Packet count and total transfer size of the current upgrade, both passed along with every
     * packet.
     */
    int packetCount;
    int totalSize;

    /**
     * Sets the read state even when there is nothing to read. With no config frame or zero records
     * it gives the listener an empty list at once and returns null, which callers treat as already
     * answered.
     */
    private ConfigFrame prepareHistoryRead(WristbandModule module, int historyState, OnReadHistoryDataListener<WristbandHistory> listener) {
        String address = module.getMacAddress().toUpperCase();
        stateMap.put(address, historyState);
        ConfigFrame frame = (ConfigFrame) module.getMinewFrame(ScanRecordFrameType.Config_Frame);
        if (frame == null || frame.getRecordNum() == 0) {
            if (listener != null) {
                listener.receiverDataCompletely(address, new ArrayList<WristbandHistory>());
            }
            return null;
        }
        return frame;
    }

    /**
     * Works like prepareHistoryRead but for temperature records, and also answers with an empty
     * list when the module has no temperature sensor.
     */
    private ConfigFrame prepareTemperatureRead(WristbandModule module, int historyState, OnReadHistoryDataListener<TemperatureHistory> listener) {
        String address = module.getMacAddress().toUpperCase();
        stateMap.put(address, historyState);
        ConfigFrame configFrame = (ConfigFrame) module.getMinewFrame(ScanRecordFrameType.Config_Frame);
        if (configFrame == null || configFrame.getTemperatureRecordNum() == 0 || !module.hasTemperatureSensor()) {
            if (listener != null) {
                listener.receiverDataCompletely(address, new ArrayList<TemperatureHistory>());
            }
            return null;
        }
        return configFrame;
    }

    /**
     * Modules that are not awakened are refused with Inactivated, and stateMap is left untouched.
     * Otherwise it records state 1 and the module, starts the link with this object as the GATT
     * listener, and reports Connecting. It then arms a 10-second timeout that disconnectRunnable
     * carries out unless a connection-state callback cancels it first.
     */
    @Override
    public void connect(final Context context, WristbandModule module) {
        Log.e("ConnWristbandManager", "connect " + module.getMacAddress());
        if (!module.isAwakened()) {
            Log.i("ConnWristbandManager", "disconnect caused by unAwakened");
            if (ConnectionRegistry.connStateListener != null) {
                ConnectionRegistry.connStateListener.onUpdateConnState(module.getMacAddress(), ConnectionState.Inactivated);
            }
            return;
        }
        connectedModule = module;
        stateMap.put(module.getMacAddress(), 1);
        this.moduleMap.put(module.getMacAddress(), module);
        // 开始连接设备
        BaseBleManager.getInstance().connect(context, module.getMacAddress(), this);

        if (ConnectionRegistry.connStateListener != null) {
            ConnectionRegistry.connStateListener.onUpdateConnState(module.getMacAddress(), ConnectionState.Connecting);
        }
        // Removing first keeps a single pending timeout when connect is called again.
        handler.removeCallbacks(disconnectRunnable);
        handler.postDelayed(disconnectRunnable, 10 * 1000);
    }

    @Override
    public void disConnect(String macAddress) {
        Log.e("ConnWristbandManager", "disConnect " + macAddress);
        // Cancelling the timeout first keeps it from firing later against the module that was just
        // disconnected.
        handler.removeCallbacks(disconnectRunnable);
        ConnectionRegistry.disconnectDevice(macAddress);
    }

    @Override
    public void setOnConnStateListener(OnConnStateListener listener) {
        ConnectionRegistry.connStateListener = listener;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Value of the packet whose write just completed; UpgradeProgressRunnable reads the
        // progress fields from it.
        byte[] val = characteristic.getValue();
        Logger.logInfo("ConnWristbandManager", "onCharacterWrite status: " + status);
        final String address = gatt.getDevice().getAddress();
        Integer state = stateMap.get(address);
        // An address with no recorded state is disconnected instead of being handled.
        if (state == null) {
            disconnectByAddress(address);
            return;
        }
        // Only the firmware-upgrade state reacts to completed writes, and the next packet is
        // prepared on the BLE thread pool rather than on the GATT callback thread.
        switch (state) {
            case 7:
                BleThreadPool.getInstance().getExecutor().execute(new UpgradeProgressRunnable(this, val, status, address));
                break;
        }
    }

    /**
     * Records state 4 under the uppercased address before the password is sent.
     */
    @Override
    public void sendPassword(String macAddress, String password) {
        macAddress = macAddress.toUpperCase();
        stateMap.put(macAddress, 4);
        Log.d("ConnWristbandManager", "sendPassword " + macAddress);
        WristbandCommand.sendPassword(macAddress, password);
    }

    /**
     * The transfer size is the firmware length plus 4 + 2 + 2 = 8 bytes, split into 111-byte
     * packets with the count rounded up. For example, 1000 bytes give totalSize 1008, and 1008 /
     * 111 is 9 with 9 left over, so packetCount is 10. The first packet goes out with index 0, and
     * each acknowledged write then sends the next one.
     */
    @Override
    public void firmwareUpgrade(String macAddress, byte[] data, OnFirmwareUpgradeListener listener) {
        WristbandModule module = ConnectionRegistry.connectedModules.get(macAddress);
        if (module == null) {
            disconnectByAddress(macAddress);
        }
        macAddress = macAddress.toUpperCase();
        Log.d("ConnWristbandManager", "firmwareUpgrade " + macAddress + " size：" + data.length);
        // State 7 is set before the first packet is written, because onCharacteristicWrite
        // continues the transfer only in that state.
        stateMap.put(macAddress, 7);
        // Stored in the registry, so a new upgrade replaces the listener of any earlier one.
        ConnectionRegistry.firmwareUpgradeListener = listener;
        pendingPackets.clear();
        int size = data.length;
        size += 4;
        size += 2;
        size += 2;
        totalSize = size;
        packetCount = (totalSize % 111 == 0) ? (totalSize / 111) : (totalSize / 111 + 1);
        WristbandCommand.packageData(data, (byte) 0xFF, (byte) 0xFF, pendingPackets);
        WristbandCommand.sendPackedDataWithResponse(macAddress, pendingPackets.poll(), 0, packetCount, totalSize);
    }

    /**
     * Records state 8 and keeps the listener in changeListeners under the uppercased address
     * before the power-off command is sent.
     */
    @Override
    public void powerOff(String macAddress, OnChangeListener listener) {
        macAddress = macAddress.toUpperCase();
        Log.e("ConnWristbandManager", "powerOff " + macAddress);
        stateMap.put(macAddress, 8);
        changeListeners.put(macAddress, listener);
        WristbandCommand.sendPowerOff(macAddress);
    }

    /**
     * The listener is stored in the registry before any check, and every rejected or empty request
     * is answered synchronously with an empty list.
     */
    @Override
    public void readHistoryData(WristbandModule module, int start, int end, OnReadHistoryDataListener<WristbandHistory> listener) {
        String macAddress = module.getMacAddress().toUpperCase();
        Log.d("ConnWristbandManager", "readHistoryData " + macAddress + " start：" + start + " end：" + end);
        ConnectionRegistry.wristbandHistoryListener = listener;
        ConfigFrame frame = prepareHistoryRead(module, 9, listener);
        if (frame == null) {
            return;
        }
        // Rejects a start at or past the record count, negative bounds and reversed ranges. For
        // example, with 5 records a start of 5 or a range of 3..1 returns an empty list without
        // sending anything.
        if (frame.getRecordNum() <= start || start < 0 || end < 0 || start > end) {
            if (listener != null) {
                listener.receiverDataCompletely(macAddress, new ArrayList<WristbandHistory>());
            }
            return;
        }
        // Clamps end to the last record and then to at most 6 past start, so one request never
        // spans more than 7 indices; e.g. 0..20 becomes 0..6.
        if (end >= frame.getRecordNum()) {
            end = frame.getRecordNum() - 1;
        }
        if (end - start > 6) {
            end = start + 6;
        }
        WristbandCommand.sendReadHistory(macAddress, start, end);
    }

    /**
     * Requests the whole range 0..recordNum-1 in one command, without the 7-index cap that
     * readHistoryData applies.
     */
    @Override
    public void readAllHistoryData(WristbandModule module, OnReadAllHistoryDataListener<WristbandHistory> listener) {
        String macAddress = module.getMacAddress().toUpperCase();
        ConnectionRegistry.allWristbandHistoryListener = listener;
        ConfigFrame frame = prepareHistoryRead(module, 11, listener);
        if (frame == null) {
            return;
        }
        int recordNum = frame.getRecordNum();
        Log.d("ConnWristbandManager", "readAllHistoryData " + macAddress + " " + recordNum);
        WristbandCommand.sendReadHistory(macAddress, 0, recordNum - 1);
    }

    /**
     * Checks the range the same way as readHistoryData but against the temperature record count,
     * and caps a request at 14 indices. For example, with 50 records 0..30 is sent as 0..13; with
     * 10 records 5..30 is clamped to 5..9.
     */
    @Override
    public void readTemperatureHistory(WristbandModule module, int start, int end, OnReadHistoryDataListener<TemperatureHistory> listener) {
        String macAddress = module.getMacAddress().toUpperCase();
        Log.d("ConnWristbandManager", "readHistoryData " + macAddress + " start：" + start + " end：" + end);
        ConnectionRegistry.temperatureHistoryListener = listener;
        ConfigFrame frame = prepareTemperatureRead(module, 18, listener);
        if (frame == null) {
            return;
        }
        // 校验起点和终点
        if (frame.getTemperatureRecordNum() <= start || start < 0 || end < 0 || start > end) {
            if (listener == null) {
                return;
            }
            listener.receiverDataCompletely(macAddress, new ArrayList<TemperatureHistory>());
            return;
        }
        if (end >= frame.getTemperatureRecordNum()) {
            end = frame.getTemperatureRecordNum() - 1;
        }
        if (end - start > 13) {
            end = start + 13;
        }

        WristbandCommand.sendReadTemperatureHistory(macAddress, start, end);
    }

    /**
     * Sends the whole temperature range in one request, under state 19 instead of the ranged
     * read's 18.
     */
    @Override
    public void readAllTemperatureHistory(WristbandModule module, OnReadAllHistoryDataListener<TemperatureHistory> listener) {
        String macAddress = module.getMacAddress().toUpperCase();
        ConnectionRegistry.allTemperatureHistoryListener = listener;
        ConfigFrame frame = prepareTemperatureRead(module, 19, listener);
        if (frame == null) {
            return;
        }
        int recordNum = frame.getTemperatureRecordNum();
        Log.d("ConnWristbandManager", "readAllHistoryData " + macAddress + " " + recordNum);
        WristbandCommand.sendReadTemperatureHistory(macAddress, 0, recordNum - 1);
    }

    /**
     * Firmware below version 3 gets an immediate failure, and neither state nor listener is
     * recorded. The address is used exactly as the module returns it, without uppercasing.
     */
    @Override
    public void resetDevice(WristbandModule module, OnChangeListener listener) {
        String macAddress = module.getMacAddress();
        Log.d("ConnWristbandManager", "resetDevice " + macAddress);
        if (module.getFirmwareVersionCode() < 3) {
            notifyFailure(listener);
            return;
        }
        stateMap.put(macAddress, 20);
        changeListeners.put(macAddress, listener);
        WristbandCommand.sendReset(macAddress);
    }

    /**
     * Records state 10 and the listener under the uppercased address before the on/off request is
     * sent.
     */
    @Override
    public void storageSwitch(String macAddress, boolean on, OnChangeListener listener) {
        macAddress = macAddress.toUpperCase();
        Log.d("ConnWristbandManager", "storageSwitch " + macAddress + " " + on);
        stateMap.put(macAddress, 10);
        changeListeners.put(macAddress, listener);
        WristbandCommand.sendStorageSwitch(macAddress, on);
    }

    /**
     * The interval is sent only to modules with a temperature sensor, and it is passed on without
     * range checks.
     */
    @Override
    public void setTempMeasureInterval(WristbandModule module, int interval, OnChangeListener listener) {
        String macAddress = module.getMacAddress();
        Log.d("ConnWristbandManager", "setTempMeasureInterval " + macAddress + " " + interval);
        if (!module.hasTemperatureSensor()) {
            notifyFailure(listener);
            return;
        }
        stateMap.put(macAddress, 13);
        changeListeners.put(macAddress, listener);
        WristbandCommand.sendTempMeasureInterval(macAddress, interval);
    }

    /**
     * A module without a temperature sensor is answered with -1 at once, without contacting the
     * device.
     */
    @Override
    public void readTempeMeasureInterval(WristbandModule module, OnReadValueListener<Integer> listener) {
        String macAddress = module.getMacAddress();
        Log.d("ConnWristbandManager", "readTempeMeasureInterval " + macAddress);
        if (!module.hasTemperatureSensor()) {
            notifyValue(listener, -1);
            return;
        }
        stateMap.put(macAddress, 12);
        readValueListeners.put(macAddress, listener);
        WristbandCommand.sendReadTempMeasureInterval(macAddress);
    }

    @Override
    public void setTempAlarmValue(WristbandModule module, float value, OnChangeListener listener) {
        String macAddress = module.getMacAddress();
        Log.d("ConnWristbandManager", "setTempAlarmValue " + macAddress + " " + value);
        if (!module.hasTemperatureSensor()) {
            notifyFailure(listener);
            return;
        }
        stateMap.put(macAddress, 15);
        changeListeners.put(macAddress, listener);
        WristbandCommand.sendTempAlarmValue(macAddress, value);
    }

    /**
     * A module without a temperature sensor is answered with -100f at once, without a request.
     */
    @Override
    public void readTempAlarmValue(WristbandModule module, OnReadValueListener<Float> listener) {
        String macAddress = module.getMacAddress();
        Log.d("ConnWristbandManager", "readTempAlarmValue " + macAddress);
        if (!module.hasTemperatureSensor()) {
            notifyValue(listener, -100f);
            return;
        }
        stateMap.put(macAddress, 14);
        readValueListeners.put(macAddress, listener);
        WristbandCommand.sendReadTempAlarmValue(macAddress);
    }

    /**
     * The gear is clamped to 0..4 before the version check, so 7 becomes 4 and -2 becomes 0.
     * Firmware below version 3 gets an immediate failure and nothing is sent.
     */
    @Override
    public void setAlarmGear(WristbandModule module, int gear, OnChangeListener listener) {
        int commandGear = gear;
        if (commandGear < 0) {
            commandGear = 0;
        } else if (commandGear > 4) {
            commandGear = 4;
        }
        String macAddress = module.getMacAddress();
        Log.d("ConnWristbandManager", "setAlarmGear " + macAddress + " " + commandGear);
        if (module.getFirmwareVersionCode() < 3) {
            notifyFailure(listener);
            return;
        }
        stateMap.put(macAddress, 17);
        changeListeners.put(macAddress, listener);
        WristbandCommand.sendAlarmGear(macAddress, commandGear);
    }

    /**
     * Firmware below version 3 is answered with -1, and no request is sent.
     */
    @Override
    public void readAlarmGear(WristbandModule module, OnReadValueListener<Integer> listener) {
        String macAddress = module.getMacAddress();
        Log.d("ConnWristbandManager", "readTempeMeasureInterval " + macAddress);
        if (module.getFirmwareVersionCode() < 3) {
            notifyValue(listener, -1);
            return;
        }
        stateMap.put(macAddress, 16);
        readValueListeners.put(macAddress, listener);
        WristbandCommand.sendReadAlarmGear(macAddress);
    }

    /**
     * Both helpers skip a null listener, so callers may pass none.
     */
    private void notifyFailure(OnChangeListener listener) {
        if (listener != null) {
            listener.onModifyResult(false);
        }
    }

    private <T> void notifyValue(OnReadValueListener<T> listener, T value) {
        if (listener != null) {
            listener.onReadValue(value);
        }
    }
}
