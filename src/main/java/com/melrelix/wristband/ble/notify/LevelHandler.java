/*
 * Turns the last byte of a decrypted reply into a level from 0 to 4 and passes it to the device's
 * value listener.
 */
package com.melrelix.wristband.ble.notify;

import com.melrelix.wristband.ble.interfaces.outside.OnReadValueListener;
import com.melrelix.wristband.ble.manager.ConnectionRegistry;

public class LevelHandler extends DecryptingHandler {
    @Override
    void handleDecrypted(String mac, byte[] result) {
        if (result == null || result.length == 0) {
            return;
        }
        byte lastValue = result[result.length - 1];
        // The byte is signed, so raw values 0x80-0xff arrive negative and clamp to 0, while a raw
        // 7 clamps to 4.
        if (lastValue < 0) {
            lastValue = 0;
        } else if (lastValue > 4) {
            lastValue = 4;
        }
        final byte value = lastValue;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                OnReadValueListener levelListener = ConnectionRegistry.valueListeners.get(mac);
                if (levelListener != null) {
                    levelListener.onReadValue((int) value);
                }
            }
        });
    }
}
