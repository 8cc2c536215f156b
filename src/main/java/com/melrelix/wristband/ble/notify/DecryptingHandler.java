/*
 * Base for handlers whose notifications put a 12-byte header before an encrypted body; the
 * decrypted body reaches the subclass's handleDecrypted only when it is longer than 7 bytes, so
 * shorter replies are silently dropped.
 */
package com.melrelix.wristband.ble.notify;

import com.melrelix.wristband.ble.utils.AesCipher;
import com.melrelix.wristband.ble.utils.Logger;

import java.util.Arrays;

public abstract class DecryptingHandler extends NotifyHandler {
    @Override
    final void handleData(String address, byte[] rawData) {
        byte[] realData = new byte[rawData.length - 12];
        System.arraycopy(rawData, 12, realData, 0, realData.length);
        byte[] decryptRealData = AesCipher.getInstance().decrypt(realData);
        Logger.logInfo("ConnWristbandManager", "DecryptData：" + Arrays.toString(decryptRealData));

        if (decryptRealData.length <= 7) return;

        handleDecrypted(address, decryptRealData);
    }

    abstract void handleDecrypted(String address, byte[] decryptedData);
}
