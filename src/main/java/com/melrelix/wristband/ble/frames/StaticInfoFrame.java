/*
 * Decodes a static-info frame and ignores null input or input shorter than 9 bytes. Otherwise byte
 * 6 becomes the power value, sign-extended, so 0xFC gives -4. Bytes 7 and 8 are copied into a
 * reused two-byte buffer that ByteUtils.parseVersion turns into the firmware version string.
 */
package com.melrelix.wristband.ble.frames;

import com.melrelix.wristband.ble.enums.ScanRecordFrameType;
import com.melrelix.wristband.ble.utils.ByteUtils;

public class StaticInfoFrame extends MinewFrame {
    private byte[] firmwareVersionArr = new byte[2];
    private String firmwareVersion;
    private int power;

    public StaticInfoFrame() {
        super(ScanRecordFrameType.Static_Info_Frame);
    }

    @Override
    public void dealWithData(byte[] data) {
        if (data == null || data.length < 9) {
            return;
        }

        power = data[6];
        firmwareVersionArr[0] = data[7];
        firmwareVersionArr[1] = data[8];
        firmwareVersion = ByteUtils.parseVersion(firmwareVersionArr);
    }

    @Override
    public boolean isSameFrame(MinewFrame frame) {
        return frame instanceof StaticInfoFrame;
    }

    public int getPower() {
        return power;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}
