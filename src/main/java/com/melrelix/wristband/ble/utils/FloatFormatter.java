/*
 * Reads bytes as a big-endian unsigned fixed-point number with 8 fractional bits and rounds it to
 * two decimals.
 */
package com.melrelix.wristband.ble.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class FloatFormatter {

    private static DecimalFormat format = new DecimalFormat("#0.00");

    static {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Forces '.' as the separator so that Float.parseFloat can read the formatted text in any
        // locale.
        symbols.setDecimalSeparator('.');
        format.setDecimalFormatSymbols(symbols);
    }

    /**
     * 取浮点数的整数部分和小数部分（保留两位小数）
     */
    public static float parseValue(byte[] values) {
        String s = ByteUtils.bytesToHex(values);
        int intValue = Integer.parseInt(s, 16);
        // Divides by 256 to remove the 8 fractional bits; {0x01, 0x80} is 384, giving 1.5.
        float result = intValue / 256f;
        result = roundTwoDecimals(result);
        return result;
    }

    public static float roundTwoDecimals(float value) {
        return Float.parseFloat(format.format(value));
    }
}
