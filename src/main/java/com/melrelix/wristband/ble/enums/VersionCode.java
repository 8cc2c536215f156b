/*
 * Pairs the constants V1 and V2 with the integers 1 and 2, read through getVersionCode.
 */
package com.melrelix.wristband.ble.enums;

public enum VersionCode {

    V1(1),
    V2(2);

    private int versionCode;

    VersionCode(int code) {
        versionCode = code;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
