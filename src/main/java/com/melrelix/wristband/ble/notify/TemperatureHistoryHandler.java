/*
 * Assembles temperature history sent over numbered packets. handleData passes each packet to the
 * BleThreadPool executor, which parses packets one at a time in arrival order, so the list and
 * reusable buffers see one parse at a time. Packet 0 clears the list; each valid record becomes a
 * TemperatureHistory; non-final packets report progress on the main thread, and the final packet,
 * or a short body ending in 0x14, triggers notifyComplete.
 */
package com.melrelix.wristband.ble.notify;

import static com.melrelix.wristband.ble.manager.ConnectionRegistry.allTemperatureHistoryListener;
import static com.melrelix.wristband.ble.utils.ByteUtils.bytesToHex;
import static com.melrelix.wristband.ble.utils.ByteUtils.reverse;
import static com.melrelix.wristband.ble.utils.FloatFormatter.roundTwoDecimals;

import android.util.Log;

import com.melrelix.wristband.ble.bean.TemperatureHistory;
import com.melrelix.wristband.ble.common.BleThreadPool;
import com.melrelix.wristband.ble.interfaces.outside.OnReadAllHistoryDataListener;
import com.melrelix.wristband.ble.utils.AesCipher;
import com.melrelix.wristband.ble.utils.FloatFormatter;
import com.melrelix.wristband.ble.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class TemperatureHistoryHandler extends NotifyHandler {
    // Data buffers
    private ArrayList<TemperatureHistory> histories = new ArrayList<>();
    /**
     * Reused for each record: 0xaa, a 4-byte time, a 2-byte value, then 0x55.
     */
    private final byte[] recordBuffer = new byte[8];
    private final byte[] timeBuffer = new byte[4];
    private final byte[] valueBuffer = new byte[2];
    public OnReadAllHistoryDataListener<TemperatureHistory> listener = allTemperatureHistoryListener;

    private void parseHistoryData(String address, byte[] data) {
        listener = allTemperatureHistoryListener;
        byte[] realData = new byte[data.length - 12];
        System.arraycopy(data, 12, realData, 0, realData.length);
        byte[] dealRealData = AesCipher.getInstance().decrypt(realData);
        if (dealRealData == null) {
            return;
        }

        Logger.logInfo("ConnWristbandManager", "read history data 1: " + Arrays.toString(data));
        Logger.logInfo("ConnWristbandManager", "read history data 2: " + Arrays.toString(dealRealData));

        // A body shorter than one record holds no records; it ends the read only when its last
        // byte is 0x14 and is otherwise ignored.
        if (dealRealData.length < recordBuffer.length) {
            if (dealRealData[dealRealData.length - 1] == 0x14) {
                notifyComplete(address);
            }
            return;
        }



        // Index and total come from raw packet bytes 1 to 4, outside the decrypted body. With two
        // hex digits per byte, bytes 0A 00 02 00 reverse to 00 02 00 0A, hex 0002000a, giving
        // index 2 and total 10.
        byte[] temp = new byte[4];
        System.arraycopy(data, 1, temp, 0, 4);
        reverse(temp);
        String splitNum = bytesToHex(temp);
        int index = Integer.parseInt(splitNum.substring(0, 4), 16);
        int total = Integer.parseInt(splitNum.substring(4, 8), 16);

        byte[] finalData;
        // Packet 0 starts a new read, so records left from an earlier read are dropped first.
        if (index == 0) {
            histories.clear();
            byte[] real = new byte[dealRealData.length - 2 - 4 - 2 - 6];  // the first packet has 14 leading bytes before the records
            System.arraycopy(dealRealData, 2 + 4 + 2 + 6, real, 0, real.length);
            finalData = real;
        }else {
            finalData = dealRealData;
        }

        // Steps through whole 8-byte records; a trailing partial record and any record not framed
        // by 0xaa and 0x55 are skipped.
        for (int offset = 0; offset < finalData.length; offset += recordBuffer.length) {
            if (offset + recordBuffer.length <= finalData.length) {
                System.arraycopy(finalData, offset, recordBuffer, 0, recordBuffer.length);
                if (recordBuffer[0] == (byte) 0xaa && recordBuffer[recordBuffer.length - 1] == 0x55) {
                    System.arraycopy(recordBuffer, 1, timeBuffer, 0, timeBuffer.length);
                    System.arraycopy(recordBuffer, 5, valueBuffer, 0, valueBuffer.length);
                    String timeHexString = "";
                    reverse(timeBuffer);

                    for (int j = 0; j < timeBuffer.length; ++j) {
                        // A negative byte yields eight digits such as ffffff9c, so only the last
                        // two are kept; a single digit is padded, e.g. 0x05 becomes 05.
                        String tempStr = Integer.toHexString(timeBuffer[j]);
                        if (tempStr.length() < 2) {
                            tempStr = "0" + tempStr;
                        }

                        timeHexString = timeHexString + tempStr.substring(tempStr.length() - 2);
                    }

                    // The four big-endian bytes are scaled by 1000, e.g. hex 00000064 is 100,
                    // giving 100000.
                    long time = 1000L * Long.parseLong(timeHexString, 16);
                    reverse(valueBuffer);
                    float inTemp = FloatFormatter.parseValue(valueBuffer);

                    TemperatureHistory history = new TemperatureHistory(address, time, inTemp);
                    histories.add(history);
                }
            }
        }

        Log.i("ConnWristbandManager", "readAllTemperatureHistory " + histories.size() + " " + index + " " + (total - 1));
        // The last packet has index total - 1; others report index / (total - 1) rounded to two
        // decimals, e.g. index 2 of total 5 gives 0.5. A one-packet read completes at index 0
        // without dividing.
        if (index == total - 1) {
            notifyComplete(address);
        } else if (listener != null) {
            final float progress = roundTwoDecimals(1.0F * index / (total - 1));
            final OnReadAllHistoryDataListener<TemperatureHistory> current = listener;
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    current.receiverDataProgress(address, progress);
                }
            });
        }
    }

    /**
     * Posts progress 1.0 now and the list 18 ms later on the same handler, so completion arrives
     * after the final progress.
     */
    private void notifyComplete(String address) {
        // The listener and a copy of the list are taken now, before a next read can change them.
        final OnReadAllHistoryDataListener<TemperatureHistory> current = listener;
        final ArrayList<TemperatureHistory> result = new ArrayList<>(histories);
        if (current != null) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    current.receiverDataProgress(address, 1.0F);
                }
            });

            runOnMainDelayed(new Runnable() {
                @Override
                public void run() {
                    current.receiverDataCompletely(address, result);
                }
            }, 18);
        }
    }

    @Override
    public void handleData(String address, byte[] data) {
        BleThreadPool.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                parseHistoryData(address, data);
            }
        });
    }
}
