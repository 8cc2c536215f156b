/*
 * Parses a combined frame's temperature. dealWithData logs the raw bytes and ignores null input or
 * input shorter than 3 bytes, which keeps the previous temperature (0 before any parse). Otherwise
 * it hands bytes 1 and 2 to FloatFormatter for the value that getTemperature returns; isSameFrame
 * matches any CombinedFrame.
 */
package com.melrelix.wristband.ble.frames;

import com.melrelix.wristband.ble.enums.ScanRecordFrameType;
import com.melrelix.wristband.ble.utils.FloatFormatter;
import com.melrelix.wristband.ble.utils.Logger;

import java.util.Arrays;

public class CombinedFrame extends MinewFrame {
    private float temperature;

    public CombinedFrame() {
        super(ScanRecordFrameType.Combined_Frame);
    }

    @Override
    public void dealWithData(byte[] data) {
        Logger.logInfo("CombinedFrame dealWithData: " + Arrays.toString(data));
        if (data == null || data.length < 3) {
            return;
        }
        byte[] byteToTemp = new byte[]{data[1], data[2]};
        temperature = FloatFormatter.parseValue(byteToTemp);
    }

    @Override
    public boolean isSameFrame(MinewFrame frame) {
        return frame instanceof CombinedFrame;
    }

    public float getTemperature() {
        return temperature;
    }
}
