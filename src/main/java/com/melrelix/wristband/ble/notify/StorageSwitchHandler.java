/*
 * Reports whether a storage switch command succeeded. After dropping the 12-byte header and
 * decrypting, a last byte of 0 means success, and that boolean goes to the change listener
 * registered for the device.
 */
package com.melrelix.wristband.ble.notify;

import android.util.Log;

import com.melrelix.wristband.ble.interfaces.outside.OnChangeListener;
import com.melrelix.wristband.ble.manager.ConnectionRegistry;
import com.melrelix.wristband.ble.utils.AesCipher;

import java.util.Arrays;

public class StorageSwitchHandler extends NotifyHandler {
    @Override
    public void handleData(String mac, byte[] data) {
        if (data == null || data.length < 12) {
            return;
        }
        byte[] source = new byte[data.length - 12];
        System.arraycopy(data, 12, source, 0, source.length);
        byte[] result = AesCipher.getInstance().decrypt(source);
        if (result == null || result.length == 0) {
            return;
        }

        Log.i("ConnWristbandManager", "storage switch, length: " + result.length + " result: " + Arrays.toString(result));
        final byte status = result[result.length - 1];
        // Looked up before posting. If none is registered the result is dropped, and nothing is
        // kept for a later listener.
        final OnChangeListener changeListener = ConnectionRegistry.changeListeners.get(mac);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (changeListener != null)
                    changeListener.onModifyResult(status == 0);
            }
        });
    }
}
