/*
 * Parses encrypted temperature-history notifications into TemperatureHistory records for the
 * registered listener. handleData moves parsing onto the shared BLE executor.
 * parseTemperatureHistory drops the 12-byte header, decrypts the rest, skips a 14-byte prefix and
 * reads 8-byte frames bounded by 0xaa and 0x55. The list and the scratch arrays are instance
 * fields that every call reuses. notifyTemperatureHistoryComplete copies the list before posting
 * it through runOnMain.
 */
package com.melrelix.wristband.ble.notify;

import com.melrelix.wristband.ble.bean.TemperatureHistory;
import com.melrelix.wristband.ble.common.BleThreadPool;
import com.melrelix.wristband.ble.interfaces.outside.OnReadHistoryDataListener;
import com.melrelix.wristband.ble.manager.ConnectionRegistry;
import com.melrelix.wristband.ble.utils.AesCipher;
import com.melrelix.wristband.ble.utils.ByteUtils;
import com.melrelix.wristband.ble.utils.FloatFormatter;
import com.melrelix.wristband.ble.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class TemperatureHistoryDataHandler extends NotifyHandler {
    private ArrayList<TemperatureHistory> temperatureHistories = new ArrayList<>();
    /**
     * Frame layout by offset: 0 is the marker 0xaa, 1-4 the time, 5-6 the temperature, and 7 the
     * marker 0x55.
     */
    private final byte[] frameBuffer = new byte[8];
    private final byte[] timeBytes = new byte[4];
    private final byte[] temperatureBytes = new byte[2];

    @Override
    public void handleData(String mac, byte[] data) {
        BleThreadPool.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                parseTemperatureHistory(mac, data);
            }
        });
    }

    private void parseTemperatureHistory(String mac, byte[] data) {
        if (data == null || data.length < 12) {
            return;
        }
        byte[] source = new byte[data.length - 12];
        System.arraycopy(data, 12, source, 0, source.length);
        byte[] result = AesCipher.getInstance().decrypt(source);
        if (result == null || result.length == 0) {
            return;
        }

        Logger.logInfo("ConnWristbandManager", "read history data 1: " + Arrays.toString(data));
        Logger.logInfo("ConnWristbandManager", "read history data 2: " + Arrays.toString(result));

        // The same list is cleared on each notification; the listener gets a copy of it.
        temperatureHistories.clear();

        // A result under 14 bytes holds no frames. If its final byte is 0x14 it still reports an
        // empty list; otherwise it reports nothing.
        if (result.length < 14) {
            if (result[result.length - 1] == 0x14)
                notifyTemperatureHistoryComplete(mac);
            return;
        }

        // A 38-byte result leaves 24 bytes of frame data, which is three frames. A remainder
        // shorter than 8 bytes is skipped by the check below.
        byte[] dataSource = new byte[result.length - 2 - 4 - 2 - 6];
        System.arraycopy(result, 14, dataSource, 0, dataSource.length);

        for (int j = 0; j < dataSource.length; j += frameBuffer.length) {
            if (j + frameBuffer.length <= dataSource.length) {
                System.arraycopy(dataSource, j, frameBuffer, 0, frameBuffer.length);
                if (frameBuffer[0] == (byte) 0xaa && frameBuffer[frameBuffer.length - 1] == 0x55) {
                    // idx walks the frame so that time and temperature are copied from consecutive
                    // offsets 1 and 5.
                    int idx = 1;

                    System.arraycopy(frameBuffer, idx, timeBytes, 0, timeBytes.length);
                    idx += timeBytes.length;
                    System.arraycopy(frameBuffer, idx, temperatureBytes, 0, temperatureBytes.length);

                    String timeStr = "";
                    ByteUtils.reverse(timeBytes);
                    for (int i = 0; i < timeBytes.length; i++) {
                        // Sign extension turns a byte like 0xc8 into ffffffc8, so only the last
                        // two digits are kept; 5 is padded to 05.
                        String tem = Integer.toHexString(timeBytes[i]);
                        if (tem.length() < 2) {
                            tem = "0" + tem;
                        }
                        timeStr += tem.substring(tem.length() - 2);
                    }
                    // Example: stored bytes 10 00 00 00 reverse to 00000010, so time is 16 * 1000
                    // = 16000.
                    long time = Long.parseLong(timeStr, 16) * 1000;

                    // The two temperature bytes are reversed to most-significant-first before
                    // FloatFormatter reads them.
                    ByteUtils.reverse(temperatureBytes);
                    float temperature = FloatFormatter.parseValue(temperatureBytes);
                    // Each record carries the notifying device's address, because these frames
                    // contain no address.
                    TemperatureHistory temperatureHistory = new TemperatureHistory(mac, time, temperature);
                    temperatureHistories.add(temperatureHistory);
                }
            }
        }
        Logger.logError("ConnWristbandManager", "readTemperatureHistory " + temperatureHistories.size());
        notifyTemperatureHistoryComplete(mac);
    }

    private void notifyTemperatureHistoryComplete(String mac) {
        final OnReadHistoryDataListener<TemperatureHistory> listener = ConnectionRegistry.temperatureHistoryListener;
        // Copied because the next notification clears temperatureHistories, possibly before the
        // posted listener runs.
        final ArrayList<TemperatureHistory> result = new ArrayList<>(temperatureHistories);
        if (listener != null) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    listener.receiverDataCompletely(mac, result);
                }
            });
        }
    }
}
