/*
 * Byte and string helpers for frame checks, hex and binary text, version decoding, MAC normalising
 * and little-endian integer encoding. parseVersion builds on bytesToHex and intToBinary, and
 * intToBytes builds on reverse. reverse and swapBytes change the caller's array in place.
 */
package com.melrelix.wristband.ble.utils;

import android.text.TextUtils;

public final class ByteUtils {

	/**
	 * A frame needs at least 8 bytes and at least frame[3] + 4 bytes, so frame[3] = 10 requires 14
	 * bytes. Bytes 5 to 7 must then match three fixed values.
	 */
	public static boolean isValidFrame(byte[] frame) {
	    if (frame.length<8){
	        return false;
        }else {
	        int len=frame[3]+4;
	        if (frame.length<len){
	            return false;
            }
        }
		return (frame[5] == 0x39 && frame[6] == 0x06 && frame[7] == (byte) 0xca);
	}

	public static String bytesToHex(byte[] b) {
        // The buffer size is only its starting capacity; each byte becomes two upper-case hex
        // digits, so {0x0A, 0xFF} gives "0AFF".
        StringBuffer sbf = new StringBuffer(b.length);
        String sTemp;
		for (int i = 0; i < b.length; i++) {
			sTemp = Integer.toHexString(0XFF & b[i]);
			if (sTemp.length() < 2)
			{
				sbf.append(0);
			}
			sbf.append(sTemp.toUpperCase());
		}
		return sbf.toString();
	}

	/**
	 * Gives exactly 32 characters, most significant bit first.
	 */
	public static String intToBinary(int dataA) {
		StringBuilder sb = new StringBuilder();
		for (int i = 31; i >= 0; i--) {
            sb.append((byte) ((dataA >> i) & 1));
		}
		return sb.toString();
	}

	/**
	 * Uses the low 16 bits, split 3/6/7 into mode, major and minor; {0x20, 0x45} gives
	 * 0010000001000101, which yields 1, 0 and 69, so "1.0.69".
	 */
	public static String parseVersion(byte[] version) {
		String hex = bytesToHex(version);
		int versionValue = Integer.parseInt(hex, 16);
		String bits = intToBinary(versionValue);
		bits = bits.substring(16);
		String mode = bits.substring(0, 3);
		String major = bits.substring(3, 9);
		String minor = bits.substring(9);
		int modeInt = Integer.parseInt(mode, 2);
		int majorInt = Integer.parseInt(major, 2);
		int minorInt = Integer.parseInt(minor, 2);
		return "" + modeInt + "." + majorInt + "." + minorInt + "";
	}

    /**
     * Empty input becomes twelve zeros; otherwise colons are removed and the result is cut to 12
     * characters or right-padded with '0', so "aa:bb:cc" gives "AABBCC000000".
     */
    public static String normalizeMac(String mac) {
        if(TextUtils.isEmpty(mac)) {
            mac ="000000000000";
        }else {
            mac=mac.replaceAll(":","");
        }
        if(mac.length()>12) {
            mac = mac.substring(0,12);
        }
        int diff = 12 - mac.length();
        if(diff>0) {
            for(int i=0;i<diff;++i) {
                mac+="0";
            }
        }
        return mac.toUpperCase();
    }

    /**
     * Gives the value least significant byte first; 0x1234 with length 4 is padded to "00001234",
     * giving {00,00,12,34}, which is reversed to {34,12,00,00}.
     */
    public static byte[] intToBytes(int i,int length){
        String iString = Integer.toHexString(i);
        byte[] iByte = new byte[length];
        if(iString.length() % 2 != 0){
            iString = "0" + iString;
        }
        int k = (iByte.length * 2 - iString.length())/2;
        for(int m=0 ;m < k;m++ ){
            iString = "00" + iString;
        }

        for(int j=0;j<iString.length()/2;j++){
            iByte[j] = (byte) Integer.parseInt(iString.substring(j*2,j*2+2),16);
        }
        reverse(iByte);
        return iByte;
    }

    public static void reverse(byte[] array) {
        for (int i = 0; i < array.length / 2; i++) {
            final byte temp = array[i];
            array[i] = array[array.length - 1 - i];
            array[array.length - 1 - i] = temp;
        }
    }

    /**
     * Returns null for null or odd-length input; otherwise reverses the array in place and returns
     * that same array.
     */
    public static byte[] swapBytes(byte[] a) {
        if (a != null && a.length % 2 == 0) {
            for (int i = 0; i < a.length / 2; i++) {
                byte temp = a[i];
                int j = a.length - i - 1;
                a[i] = a[j];
                a[j] = temp;
            }
            return a;
        } else {
            return null;
        }
    }
}
