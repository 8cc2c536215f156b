/*
 * Reads a 4-byte unsigned count from a decrypted reply and passes it to the value listener
 * registered for that device address.
 */
package com.melrelix.wristband.ble.notify;

import com.melrelix.wristband.ble.interfaces.outside.OnReadValueListener;
import com.melrelix.wristband.ble.manager.ConnectionRegistry;
import com.melrelix.wristband.ble.utils.ByteUtils;

public class IntValueHandler extends DecryptingHandler {
    @Override
    void handleDecrypted(String mac, byte[] result) {
        if (result == null || result.length < 7 + 4) {
            return;
        }
        // Bytes 7-10 are little-endian. Reversed, 10 27 00 00 becomes 00002710, which is 10000.
        byte[] temp = new byte[4];
        System.arraycopy(result, 7, temp, 0, temp.length);
        ByteUtils.reverse(temp);
        // Parsed unsigned, so a top byte of 0x80 or higher keeps its bits instead of failing.
        final int value = Integer.parseUnsignedInt(ByteUtils.bytesToHex(temp), 16);

        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The listener is looked up inside the posted task, so the task uses whichever
                // listener is registered when it runs, not when the reply arrived.
                OnReadValueListener timeListener = ConnectionRegistry.valueListeners.get(mac);
                if (timeListener != null) {
                    timeListener.onReadValue(value);
                }
            }
        });
    }
}
