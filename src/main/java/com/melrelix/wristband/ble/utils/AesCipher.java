/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS7 padding, through the Bouncy
 * Castle provider and one shared instance. Each encrypt or decrypt call first rebuilds the key and
 * cipher from defaultKey through initCipher. It then initialises the cipher with the fixed iv and
 * runs doFinal on the whole input. On any exception it prints the stack trace and returns null.
 */
package com.melrelix.wristband.ble.utils;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 加密/解密
 */

public class AesCipher {

    /**
     * Replaced on every initCipher call; left as it was if Cipher.getInstance throws.
     */
    private Cipher cipher;
    private Key key;
    private static AesCipher instance;
    public static byte[] defaultKey = "REPLACE_WITH_KEY".getBytes();
    public static byte[] iv={80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95};


    /**
     * Creates the single instance lazily on first use and returns it on every later call.
     */
    public static AesCipher getInstance() {
        if (instance ==null) {
            instance = new AesCipher();
        }

        return instance;
    }

    private AesCipher() {

    }


    public void initCipher(byte[] keyBytes)
    {
        // A key whose length is already a multiple of 16 is used as given.
        byte[] paddedKey=keyBytes;
        // zero-pad the key to a multiple of 16 bytes
        if (keyBytes.length%16!=0)
        {
            // Rounds the length up to the next multiple of 16; a 20-byte key gives 20/16 = 1, plus
            // 1, so a 32-byte buffer whose bytes 20 to 31 stay zero.
            byte[] buffer=new byte[(keyBytes.length/16+(keyBytes.length%16!=0 ? 1 : 0))*16];
            Arrays.fill(buffer, (byte)0);
            System.arraycopy(keyBytes,0,buffer,0,keyBytes.length);
            paddedKey=buffer;
        }

        // Registers Bouncy Castle so the "BC" provider name in the next lookup can be resolved.
        Security.addProvider(new BouncyCastleProvider());
        key = new SecretKeySpec(paddedKey, "AES");

        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
    }



    public byte[] encrypt(byte[] data) {
        byte[] finaldata = null;
        initCipher(defaultKey);
        try {

            // Encryption and decryption use the same key and iv, so decrypt reverses encrypt.
            cipher.init(Cipher.ENCRYPT_MODE, key,new IvParameterSpec(iv));
            finaldata = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finaldata;
    }


    public byte[] decrypt(byte[] data) {
        byte[] finaldata = null;
        initCipher(defaultKey);
        try {
            cipher.init(Cipher.DECRYPT_MODE, key,new IvParameterSpec(iv));
            finaldata = cipher.doFinal(data);
        }catch (Exception e){
            e.printStackTrace();
        }
        return finaldata;
    }


}
