package com.melrelix.wristband.ble.callback;

import com.melrelix.wristband.ble.interfaces.outside.OnScanWristbandResultListener;

/**
 * Results go to the listener given to startScan. The remove and recover pair suspend and restore
 * delivery to that same listener.
 */
public interface ScanController {
    /**
     * Start scan Device(BLE Bluetooth Low Energy).
     *
     * @param scanWristbandResultListener callback
     */
    void startScan(OnScanWristbandResultListener scanWristbandResultListener);

    /**
     * stop scan Device(s).
     */
    void stopScan();

    /**
     * Remove the last set callback.
     */
    void removeResultCallback();

    /**
     * Recover the last removed callback.
     */
    void recoverResultCallback();
}
