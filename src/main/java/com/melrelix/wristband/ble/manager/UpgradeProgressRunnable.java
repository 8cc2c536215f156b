/*
 * Continues a firmware transfer after each acknowledged packet write, running away from the GATT
 * callback thread. It reads a little-endian 16-bit packet count and a 16-bit packet index from
 * bytes 1-4 of the written value. It posts the resulting percentage through a ProgressNotifier
 * and, unless the last packet has been reached, sends the next queued packet held by the manager.
 */
package com.melrelix.wristband.ble.manager;

import com.melrelix.wristband.ble.utils.Logger;

import android.util.Log;

import java.util.Arrays;

class UpgradeProgressRunnable implements Runnable {

    final WristbandConnManager manager;
    final byte[] value;
    final int status;
    final String address;

    UpgradeProgressRunnable(WristbandConnManager manager, byte[] value, int status, String address) {
        this.manager = manager;
        this.value = value;
        this.status = status;
        this.address = address;
    }

    @Override
    public void run() {
        byte[] progressBytes = new byte[4];
        // The value must hold at least 5 bytes; byte 0 is not read here.
        System.arraycopy(value, 1, progressBytes, 0, 4);
        Logger.logInfo("ConnWristbandManager", "updateProgress: " + Arrays.toString(progressBytes));
        String[] progressHex = new String[4];
        for (int i = 0; i < 4; i++) {
            // Negative bytes are sign-extended to 8 hex digits, such as "ffffff9c", which is why
            // only the last two digits are kept below.
            String progressStr = Integer.toHexString(progressBytes[i]);
            if (progressStr.length() < 2) {
                progressStr = "0" + progressStr;
            }
            progressHex[i] = progressStr;
        }
        // Bytes 0-1 give the total count and bytes 2-3 the index, low byte first. For example,
        // {0x64, 0x00, 0x09, 0x00} gives sum "0064" = 100 and current "0009" = 9, so currentInt is
        // 10 and percent is 10.
        String sum = progressHex[1].substring(progressHex[1].length() - 2) + progressHex[0].substring(progressHex[0].length() - 2);
        String current = progressHex[3].substring(progressHex[3].length() - 2) + progressHex[2].substring(progressHex[2].length() - 2);
        int count = Integer.parseInt(sum, 16);
        int currentInt = Integer.parseInt(current, 16) + 1;
        Logger.logInfo("ConnWristbandManager", sum + " " + current);
        Logger.logInfo("ConnWristbandManager", count + " " + currentInt);
        final int percent = (int) (currentInt * 1f / count * 100f);
        Log.i("ConnWristbandManager", "onCharacterWrite: send upgrade package progress is : " + percent);
        manager.handler.post(new ProgressNotifier(this, percent));
        // Once the packet just acknowledged was the last one, nothing more is sent.
        if (currentInt == count) {
            return;
        }
        // currentInt now serves as the index of the next packet, following on from the index 0
        // that the first send used.
        WristbandCommand.sendPackedDataWithResponse(address, manager.pendingPackets.poll(), currentInt, manager.packetCount, manager.totalSize);
    }
}
