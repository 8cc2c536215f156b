/*
 * Computes a 16-byte AES-CMAC of the whole input under the fixed class key, building a new CMac on
 * each call so calls share no state.
 */
package com.melrelix.wristband.ble.utils;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

public class CmacHelper {
    private static final byte[] key = "REPLACE_WITH_KEY".getBytes();

    public static byte[] cmac(byte[] data) {
        Mac mac = new CMac(new AESEngine(), 128);
        mac.init(new KeyParameter(key));
        byte[] dataMac = new byte[16];
        mac.update(data, 0, data.length);
        mac.doFinal(dataMac, 0);
        return dataMac;
    }
}
