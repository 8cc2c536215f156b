package com.melrelix.wristband.ble.utils;

/**
 * Logging is disabled; these calls are no-ops.
 */
public class Logger {

    /**
     * All methods discard their arguments; callers still pay for building them.
     */
    public static void logError(String tag,String s) {
    }

    public static void logInfo(String tag,String s) {
    }
    public static void logInfo(String s) {
    }
}
