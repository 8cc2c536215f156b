/*
 * Handles a power-off reply: the body after the 12-byte header is decrypted, its last byte and the
 * device's change listener are captured, and the device is disconnected at once on the calling
 * thread. A main-thread task then reports Power_Off to the connection listener and passes true to
 * the change listener when the result byte is 0.
 */
package com.melrelix.wristband.ble.notify;

import static com.melrelix.wristband.ble.manager.ConnectionRegistry.changeListeners;
import static com.melrelix.wristband.ble.manager.ConnectionRegistry.connStateListener;
import static com.melrelix.wristband.ble.manager.ConnectionRegistry.disconnectDevice;

import android.util.Log;

import com.melrelix.wristband.ble.enums.ConnectionState;
import com.melrelix.wristband.ble.interfaces.outside.OnChangeListener;
import com.melrelix.wristband.ble.utils.AesCipher;

import java.util.Arrays;

public class PowerOffHandler extends NotifyHandler {
    @Override
    public void handleData(String address, byte[] rawData) {
        byte[] realData = new byte[rawData.length - 12];
        System.arraycopy(rawData, 12, realData, 0, realData.length);
        byte[] decryptRealData = AesCipher.getInstance().decrypt(realData);
        Log.i("ConnWristbandManager", "power off, length: " + decryptRealData.length + " result: " + Arrays.toString(decryptRealData));

        final byte resultCode = decryptRealData[decryptRealData.length - 1];
        // Looked up before disconnectDevice runs, so the task holds the listener registered when
        // the packet arrived.
        final OnChangeListener changeListener = changeListeners.get(address);
        disconnectDevice(address);

        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (connStateListener != null)
                    connStateListener.onUpdateConnState(address, ConnectionState.Power_Off);
                if (changeListener != null) {
                    changeListener.onModifyResult(resultCode == 0x00);
                }
            }
        });
    }
}
