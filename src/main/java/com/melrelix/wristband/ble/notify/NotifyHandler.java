/*
 * Base for characteristic notification handlers: onNotify reads the characteristic's current value
 * and the device address from the gatt and passes both to the subclass's handleData. runOnMain and
 * runOnMainDelayed post work to the shared registry mainHandler.
 */
package com.melrelix.wristband.ble.notify;

import static com.melrelix.wristband.ble.manager.ConnectionRegistry.mainHandler;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public abstract class NotifyHandler {
    abstract void handleData(String deviceMac, byte[] rawData);

    public void onNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] rawData = characteristic.getValue();
        handleData(gatt.getDevice().getAddress(), rawData);
    }

    protected void runOnMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    protected void runOnMainDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }
}
