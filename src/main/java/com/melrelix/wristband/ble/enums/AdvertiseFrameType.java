/*
 * Enumerates advertising frame types, each pairing a version byte with a display name behind
 * FrameType.
 */
package com.melrelix.wristband.ble.enums;

/**
 * advertise frame type
 */
public enum AdvertiseFrameType implements FrameType {

    /**
     * Shares the byte 0xfc with ScanRecordFrameType.Config_Frame, so the version byte alone does
     * not tell the two apart.
     */
    DistanceConfigFrame((byte) 0xfc, "AdvertiseDistanceConfigFrame");

    private byte frameVersion;
    private String frameName;

    AdvertiseFrameType(byte frameVersion, String frameName) {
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
