package com.melrelix.wristband.ble.callback;

import android.bluetooth.BluetoothDevice;

/**
 * scanRecord is the raw advertisement payload as delivered by the platform.
 */
public interface LeScanListener {
    /**
     * Same as OnLeScanListener of BluetoothAdapter,Just omit some parameters.
     */
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
