/*
 * Handles the device's answer to a password check. It drops the 12-byte header, decrypts the rest
 * and reads the last byte. A 0 marks the device connected in ConnectionRegistry. Any other value
 * disconnects the device and reports PasswordError to the connection listener through runOnMain.
 * Unlike the history handlers, it does this work on the calling thread.
 */
package com.melrelix.wristband.ble.notify;

import android.util.Log;

import com.melrelix.wristband.ble.enums.ConnectionState;
import com.melrelix.wristband.ble.interfaces.outside.OnConnStateListener;
import com.melrelix.wristband.ble.manager.ConnectionRegistry;
import com.melrelix.wristband.ble.utils.AesCipher;
import com.melrelix.wristband.ble.utils.Logger;

import java.util.Arrays;

public class PasswordVerifyHandler extends NotifyHandler {
    @Override
    void handleData(String mac, byte[] data) {

        if (data == null || data.length < 12) {
            return;
        }
        byte[] subData = new byte[data.length - 12];
        System.arraycopy(data, 12, subData, 0, subData.length);
        byte[] result = AesCipher.getInstance().decrypt(subData);
        if (result == null || result.length == 0) {
            return;
        }
        Logger.logInfo("ConnWristbandManager", "onCharacterChanged 密码验证，解密，后数据：" + Arrays.toString(result));
        // Only the final byte is read, so a one-byte reply of 0 is enough to pass.
        if (result[result.length - 1] == 0) {
            Log.e("ConnWristbandManager", mac + " successfully verified the password! ");
            ConnectionRegistry.setDeviceConnected(mac);
        } else {
            Log.e("ConnWristbandManager", "password error! disconnect " + mac);
            // Disconnect is called on this thread before the PasswordError report is posted.
            ConnectionRegistry.disconnectDevice(mac);
            // The listener is taken once, so the posted task uses the one that was checked.
            final OnConnStateListener listener = ConnectionRegistry.connStateListener;
            if (listener != null)
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUpdateConnState(mac, ConnectionState.PasswordError);
                    }
                });
        }
    }

}
