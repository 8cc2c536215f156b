/*
 * Reports the result of a modify request for one device: the body after the 12-byte header is
 * decrypted, and on the main thread the OnChangeListener registered for that address gets true
 * when the last decrypted byte is 0.
 */
package com.melrelix.wristband.ble.notify;

import static com.melrelix.wristband.ble.manager.ConnectionRegistry.changeListeners;

import com.melrelix.wristband.ble.interfaces.outside.OnChangeListener;
import com.melrelix.wristband.ble.utils.AesCipher;
import com.melrelix.wristband.ble.utils.Logger;

import java.util.Arrays;

public class ModifyResultAckHandler extends NotifyHandler {
    @Override
    final void handleData(String address, byte[] rawData) {
        byte[] realData = new byte[rawData.length - 12];
        System.arraycopy(rawData, 12, realData, 0, realData.length);
        byte[] decryptRealData = AesCipher.getInstance().decrypt(realData);
        Logger.logInfo("ConnWristbandManager", "DecryptData：" + Arrays.toString(decryptRealData));

        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Looked up when the task runs; with no listener the result is neither computed
                // nor delivered.
                OnChangeListener listener = changeListeners.get(address);
                if (listener != null) {
                    boolean result = decryptRealData[decryptRealData.length - 1] == 0;
                    listener.onModifyResult(result);
                }
            }
        });
    }
}
