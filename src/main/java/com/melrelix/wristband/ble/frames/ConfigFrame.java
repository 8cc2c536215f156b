/*
 * Decodes a configuration frame into a stored-record count, a signal byte and, when enabled, a
 * temperature record count. The temperature count is read only when setVersionInfo has first set
 * version 3 with the sensor flag on, because the defaults are version 2 and no sensor. The storage
 * on/off flag is never parsed here; it is held for callers through setOpenStorage and
 * isOpenStorage.
 */
package com.melrelix.wristband.ble.frames;

import com.melrelix.wristband.ble.enums.ScanRecordFrameType;
import com.melrelix.wristband.ble.utils.ByteUtils;

public class ConfigFrame extends MinewFrame {
    private boolean openStorage;
    // 当前存储的记录条数
    private int recordNum;
    private byte rssi;
    /**
     * Stays 2 until setVersionInfo changes it; only the value 3 together with hasTemperatureSensor
     * enables the temperature-count branch in dealWithData.
     */
    private int versionCode = 2;
    private boolean hasTemperatureSensor = false;
    private int temperatureRecordNum;

    public ConfigFrame() {
        super(ScanRecordFrameType.Config_Frame);
    }

    @Override
    public final void dealWithData(byte[] data) {
        // With fewer than 7 bytes every parsed field keeps its previous value, or zero before the
        // first parse.
        if (data == null || data.length < 7) {
            return;
        }
        // 前两个字节（字节顺序反转后）为总存储条数
        byte[] bytes = new byte[2];
        // Bytes 0 and 1 arrive low byte first and are swapped before hex encoding and base-16
        // parsing, so data[0]=0x10 and data[1]=0x02 give "0210", which is 528.
        bytes[0] = data[1];
        bytes[1] = data[0];
        String string = ByteUtils.bytesToHex(bytes);
        recordNum = Integer.parseInt(string, 16);
        // Stored as a signed byte, so a raw 0xC4 reads back as -60.
        rssi = data[6];
        // The temperature count also needs at least 14 bytes and uses the same low-byte-first
        // order at bytes 12 and 13; a shorter frame leaves temperatureRecordNum unchanged.
        if (versionCode == 3 && hasTemperatureSensor && data.length >= 14) {
            byte[] temperatureCountBytes = new byte[2];
            temperatureCountBytes[0] = data[13];
            temperatureCountBytes[1] = data[12];
            String temStr = ByteUtils.bytesToHex(temperatureCountBytes);
            temperatureRecordNum = Integer.parseInt(temStr, 16);
        }
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean hasTemperatureSensor() {
        return hasTemperatureSensor;
    }

    public void setVersionInfo(int versionCode, boolean hasTemperatureSensor) {
        this.versionCode = versionCode;
        this.hasTemperatureSensor = hasTemperatureSensor;
    }

    public void setOpenStorage(boolean openStorage) {
        this.openStorage = openStorage;
    }

    @Override
    public boolean isSameFrame(MinewFrame frame) {
        return frame instanceof ConfigFrame;
    }

    public boolean isOpenStorage() {
        return openStorage;
    }

    public int getRecordNum() {
        return recordNum;
    }

    public int getTemperatureRecordNum() {
        return temperatureRecordNum;
    }

    public byte getRssi() {
        return rssi;
    }

}
