/*
 * A single public entry point. Each scan, device and wake-up method passes its call unchanged to
 * one of three controllers built once in the constructor, and this class adds no checks of its
 * own. The wake-up controller is given to the scanner as well, so both share one instance.
 * deviceMap is the same map object as ConnectionRegistry.connectedModules, so getDeviceByAddress
 * sees entries that other code adds there.
 */
package com.melrelix.wristband.ble.manager;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.melrelix.wristband.ble.bean.TemperatureHistory;
import com.melrelix.wristband.ble.bean.WristbandHistory;
import com.melrelix.wristband.ble.bean.WristbandModule;
import com.melrelix.wristband.ble.callback.AwakenController;
import com.melrelix.wristband.ble.callback.ScanController;
import com.melrelix.wristband.ble.callback.WristbandController;
import com.melrelix.wristband.ble.interfaces.outside.OnChangeListener;
import com.melrelix.wristband.ble.interfaces.outside.OnConnStateListener;
import com.melrelix.wristband.ble.interfaces.outside.OnFirmwareUpgradeListener;
import com.melrelix.wristband.ble.interfaces.outside.OnReadAllHistoryDataListener;
import com.melrelix.wristband.ble.interfaces.outside.OnReadHistoryDataListener;
import com.melrelix.wristband.ble.interfaces.outside.OnReadValueListener;
import com.melrelix.wristband.ble.interfaces.outside.OnScanWristbandResultListener;

import java.util.HashMap;

public final class MinewWristbandManager implements ScanController, WristbandController, AwakenController {
    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance.
     */
    private static volatile MinewWristbandManager instance;
    private HashMap<String, WristbandModule> deviceMap;
    private ScanController scanController;
    private WristbandController deviceController;
    private AwakenController awakenController;

    /**
     * Double-checked locking: once the instance exists, calls skip the lock, and the second check
     * stops two threads from both constructing it. Only the first call's context is used; later
     * contexts are ignored. A null first context throws when getApplicationContext is called on
     * it.
     */
    public static MinewWristbandManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MinewWristbandManager.class) {
                if (instance == null) {
                    // A non-Application context is swapped for its application context, so the
                    // long-lived singleton never holds an Activity or similar short-lived context.
                    if (!(context instanceof Application)) {
                        context = context.getApplicationContext();
                    }
                    instance = new MinewWristbandManager(context);
                }
            }
        }
        return instance;
    }

    private MinewWristbandManager(Context context) {
        deviceMap = ConnectionRegistry.connectedModules;
        // Built before the scanner because WristbandScanner takes it as a constructor argument.
        awakenController = new AdvertiseManager(context);
        scanController = new WristbandScanner(context, awakenController);
        deviceController = new WristbandConnManager();
    }

    /**
     * A null or empty address returns null without a lookup; otherwise the result is the
     * registered module, or null if none is registered.
     */
    public WristbandModule getDeviceByAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        return deviceMap.get(address);
    }

    /***************************************** scan method ******************************************/
    @Override
    public void startScan(OnScanWristbandResultListener listener) {
        scanController.startScan(listener);
    }

    @Override
    public void stopScan() {
        scanController.stopScan();
    }

    @Override
    public void removeResultCallback() {
        scanController.removeResultCallback();
    }

    @Override
    public void recoverResultCallback() {
        scanController.recoverResultCallback();
    }

    /**************************************** device method******************************************/

    @Override
    public void connect(Context context, WristbandModule device) {
        // The device object, not just its address, is handed on together with the caller's
        // context.
        deviceController.connect(context, device);
    }

    @Override
    public void disConnect(String address) {
        deviceController.disConnect(address);
    }

    @Override
    public void setOnConnStateListener(OnConnStateListener listener) {
        deviceController.setOnConnStateListener(listener);
    }

    @Override
    public void sendPassword(String address, String password) {
        deviceController.sendPassword(address, password);
    }

    @Override
    public void firmwareUpgrade(String address, byte[] bytes, OnFirmwareUpgradeListener listener) {
        deviceController.firmwareUpgrade(address, bytes, listener);
    }

    @Override
    public void powerOff(String address, OnChangeListener listener) {
        deviceController.powerOff(address, listener);
    }

    @Override
    public void readHistoryData(WristbandModule device, int startIndex, int endIndex, OnReadHistoryDataListener<WristbandHistory> listener) {
        // Index bounds and the listener pass through unchanged; this class neither checks that
        // startIndex is at most endIndex nor clamps either bound.
        deviceController.readHistoryData(device, startIndex, endIndex, listener);
    }

    @Override
    public void readAllHistoryData(WristbandModule device, OnReadAllHistoryDataListener<WristbandHistory> listener) {
        deviceController.readAllHistoryData(device, listener);
    }

    @Override
    public void readTemperatureHistory(WristbandModule device, int startIndex, int endIndex, OnReadHistoryDataListener<TemperatureHistory> listener) {
        deviceController.readTemperatureHistory(device, startIndex, endIndex, listener);
    }

    @Override
    public void readAllTemperatureHistory(WristbandModule device, OnReadAllHistoryDataListener<TemperatureHistory> listener) {
        deviceController.readAllTemperatureHistory(device, listener);
    }

    @Override
    public void resetDevice(WristbandModule device, OnChangeListener listener) {
        deviceController.resetDevice(device, listener);
    }

    @Override
    public void storageSwitch(String address, boolean enable, OnChangeListener listener) {
        deviceController.storageSwitch(address, enable, listener);
    }

    @Override
    public void setTempMeasureInterval(WristbandModule device, int time, OnChangeListener listener) {
        deviceController.setTempMeasureInterval(device, time, listener);
    }

    @Override
    public void readTempeMeasureInterval(WristbandModule device, OnReadValueListener<Integer> listener) {
        deviceController.readTempeMeasureInterval(device, listener);
    }

    @Override
    public void setTempAlarmValue(WristbandModule device, float temp, OnChangeListener listener) {
        deviceController.setTempAlarmValue(device, temp, listener);
    }

    @Override
    public void readTempAlarmValue(WristbandModule device, OnReadValueListener<Float> listener) {
        deviceController.readTempAlarmValue(device, listener);
    }

    @Override
    public void setAlarmGear(WristbandModule device, int gear, OnChangeListener listener) {
        deviceController.setAlarmGear(device, gear, listener);
    }

    @Override
    public void readAlarmGear(WristbandModule device, OnReadValueListener<Integer> listener) {
        deviceController.readAlarmGear(device, listener);
    }

    /***********************************awaken manager**************************************/
    @Override
    public boolean isAwakened() {
        // The wake-up methods, including the timeout setter and getter, read and change state held
        // only in the shared AdvertiseManager.
        return awakenController.isAwakened();
    }

    @Override
    public boolean isSupportAdvertisement() {
        return awakenController.isSupportAdvertisement();
    }

    @Override
    public void startAwaken(String address) {
        awakenController.startAwaken(address);
    }

    @Override
    public void stopAwaken() {
        awakenController.stopAwaken();
    }

    @Override
    public void setAwakenTime(long timeout) {
        awakenController.setAwakenTime(timeout);
    }

    @Override
    public long getAwakenTime() {
        return awakenController.getAwakenTime();
    }
}
