/*
 * Reports the result of a device reset command. The last byte of the decrypted reply is the
 * status, and all follow-up work runs in one task posted through runOnMain.
 */
package com.melrelix.wristband.ble.notify;

import android.util.Log;

import com.melrelix.wristband.ble.enums.ConnectionState;
import com.melrelix.wristband.ble.interfaces.outside.OnChangeListener;
import com.melrelix.wristband.ble.interfaces.outside.OnConnStateListener;
import com.melrelix.wristband.ble.manager.ConnectionRegistry;
import com.melrelix.wristband.ble.utils.AesCipher;

import java.util.Arrays;

public class ResetDeviceHandler extends NotifyHandler {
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

        Log.i("ConnWristbandManager", "reset device, length: " + result.length + " result: " + Arrays.toString(result));
        // The status and the change listener are both read on the calling thread, so the posted
        // task uses their values from when the reply arrived.
        final byte status = result[result.length - 1];
        final OnChangeListener changeListener = ConnectionRegistry.changeListeners.get(mac);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // On status 0 the order is: disconnect, tell the connection listener Reset_Device,
                // then report true to the change listener. The connection listener, unlike the
                // change listener, is read when the task runs.
                if (status == 0) {
                    ConnectionRegistry.disconnectDevice(mac);
                    OnConnStateListener connStateListener = ConnectionRegistry.connStateListener;
                    if (connStateListener != null)
                        connStateListener.onUpdateConnState(mac, ConnectionState.Reset_Device);

                    if (changeListener != null) {
                        changeListener.onModifyResult(true);
                    }
                } else {  //设备未成功重置
                    // A nonzero status leaves the connection alone and only reports false.
                    if (changeListener != null) {
                        changeListener.onModifyResult(false);
                    }
                }
            }
        });
    }
}
