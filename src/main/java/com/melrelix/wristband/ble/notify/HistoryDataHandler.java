/*
 * Parses encrypted history notifications into WristbandHistory records for the registered history
 * listener. handleData moves parsing onto the shared BLE executor. parseHistoryData drops the
 * 12-byte header, decrypts the rest, skips a 14-byte prefix and reads 16-byte frames bounded by
 * 0xaa and 0x55. The list and the scratch arrays are instance fields that every call reuses.
 * notifyHistoryComplete copies the list before posting it through runOnMain.
 */
package com.melrelix.wristband.ble.notify;

import com.melrelix.wristband.ble.bean.WristbandHistory;
import com.melrelix.wristband.ble.common.BleThreadPool;
import com.melrelix.wristband.ble.interfaces.outside.OnReadHistoryDataListener;
import com.melrelix.wristband.ble.manager.ConnectionRegistry;
import com.melrelix.wristband.ble.utils.AesCipher;
import com.melrelix.wristband.ble.utils.ByteUtils;
import com.melrelix.wristband.ble.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class HistoryDataHandler extends NotifyHandler {
    private ArrayList<WristbandHistory> histories = new ArrayList<>();
    /**
     * Frame layout by offset: 0 is the marker 0xaa, 1-4 the time, 5-10 the address, 11 the third
     * value given to each record, and 15 the marker 0x55.
     */
    private final byte[] frameBuffer = new byte[16];
    private final byte[] timeBytes = new byte[4];
    private final byte[] macBytes = new byte[6];

    @Override
    public void handleData(String mac, byte[] data) {
        BleThreadPool.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                parseHistoryData(mac, data);
            }
        });
    }

    private void parseHistoryData(String mac, byte[] data) {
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

        // The same list is cleared on every notification; the listener gets a copy of it.
        histories.clear();
        // A result under 14 bytes holds no frames. If its final byte is 0x14 it still reports an
        // empty list; otherwise it reports nothing.
        if (result.length < 14) {
            if (result[result.length - 1] == 0x14) {
                notifyHistoryComplete(mac);
            }
            return;
        }

        // A 46-byte result leaves 32 bytes of frame data, which is two frames. A remainder shorter
        // than 16 bytes is skipped by the check below.
        byte[] dataSource = new byte[result.length - 2 - 4 - 2 - 6];
        System.arraycopy(result, 14, dataSource, 0, dataSource.length);

        for (int j = 0; j < dataSource.length; j += frameBuffer.length) {
            if (j + frameBuffer.length <= dataSource.length) {
                System.arraycopy(dataSource, j, frameBuffer, 0, frameBuffer.length);
                if (frameBuffer[0] == (byte) 0xaa && frameBuffer[frameBuffer.length - 1] == 0x55) {
                    System.arraycopy(frameBuffer, 1, timeBytes, 0, timeBytes.length);
                    System.arraycopy(frameBuffer, 5, macBytes, 0, macBytes.length);
                    String timeStr = "";
                    ByteUtils.reverse(timeBytes);
                    for (int i = 0; i < timeBytes.length; i++) {
                        // Sign extension turns a byte like 0xab into ffffffab, so only the last
                        // two digits are kept; 5 is padded to 05.
                        String tem = Integer.toHexString(timeBytes[i]);
                        if (tem.length() < 2) {
                            tem = "0" + tem;
                        }
                        timeStr += tem.substring(tem.length() - 2);
                    }
                    // Example: stored bytes 01 00 00 00 reverse to 00000001, so time is 1 * 1000 =
                    // 1000.
                    long time = Long.parseLong(timeStr, 16) * 1000;
                    // The address is stored least-significant byte first, so it is reversed before
                    // being turned into hex.
                    ByteUtils.reverse(macBytes);
                    String macStr = ByteUtils.bytesToHex(macBytes);

                    WristbandHistory history = new WristbandHistory(macStr, time, this.frameBuffer[11]);
                    histories.add(history);
                }
            }
        }
        Logger.logError("ConnWristbandManager", "readHistory " + histories.size());
        notifyHistoryComplete(mac);
    }

    private void notifyHistoryComplete(String mac) {
        final OnReadHistoryDataListener<WristbandHistory> listener = ConnectionRegistry.wristbandHistoryListener;
        // Copied because the next notification clears histories, possibly before the posted
        // listener runs.
        final ArrayList<WristbandHistory> result = new ArrayList<>(histories);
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
