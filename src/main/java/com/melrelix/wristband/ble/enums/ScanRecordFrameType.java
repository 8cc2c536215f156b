/*
 * Enumerates the three scan record frame types, static info, config and combined, each with a
 * version byte and display name; WristbandModule keys its stored frames by these constants.
 */
package com.melrelix.wristband.ble.enums;

/**
 * scan record frame type
 */
public enum ScanRecordFrameType implements FrameType {

    Static_Info_Frame((byte) 0x00, "Static Info"),
    Config_Frame((byte) 0xfc, "Config"),
    Combined_Frame((byte) 0x03, "Combined");

    private byte frameVersion;
    private String frameName;

    ScanRecordFrameType(byte frameVersion, String frameName) {
        this.frameVersion = frameVersion;
        this.frameName = frameName;
    }

    @Override
    public byte getFrameVersion() {
        return frameVersion;
    }

    @Override
    public String getFrameName() {
        return frameName;
    }
}
