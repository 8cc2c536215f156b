/*
 * Reads a voltage from a decrypted reply as a 2-byte value in tenths and passes it to the device's
 * value listener.
 */
package com.melrelix.wristband.ble.notify;

import com.melrelix.wristband.ble.interfaces.outside.OnReadValueListener;
import com.melrelix.wristband.ble.manager.ConnectionRegistry;
import com.melrelix.wristband.ble.utils.ByteUtils;

public class VoltageHandler extends DecryptingHandler {
    @Override
    void handleDecrypted(String mac, byte[] result) {
        if (result == null || result.length < 7 + 2) {
            return;
        }
        byte[] temp = new byte[2];
        System.arraycopy(result, 7, temp, 0, temp.length);
        // Bytes 7-8 are little-endian: 2C 01 reverses to 012C, which is 300 and gives 30.0.
        ByteUtils.reverse(temp);
        // Four hex digits fit easily in an int, so this parse can neither go negative nor
        // overflow.
        int hex = Integer.parseInt(ByteUtils.bytesToHex(temp), 16);
        float value = hex / 10f;

        runOnMain(new Runnable() {
            @Override
            public void run() {
                OnReadValueListener voltageListener = ConnectionRegistry.valueListeners.get(mac);
                if (voltageListener != null) {
                    voltageListener.onReadValue(value);
                }
            }
        });
    }

}
