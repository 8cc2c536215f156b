/*
 * Builds wristband command payloads, wraps each in an encrypted frame and writes it to the device
 * over BLE. Each send method fills a payload that starts with a command byte, a zero, and a field
 * in bytes 2-5 counting the bytes after that 6-byte header. It then hands the payload to
 * sendPackedData, which calls writeFrame as packet 0 of 1 with frame byte 0x28. addRequestHeader
 * encrypts the payload, prepends a 12-byte header and returns the frame for BaseBleManager to
 * write. buildAuthData and packageData stand apart: one builds a 16-byte authentication block, the
 * other splits a long message into chunks for sendPackedDataWithResponse.
 */
package com.melrelix.wristband.ble.manager;

import android.util.Log;

import com.melrelix.wristband.ble.common.BleUuids;
import com.melrelix.wristband.ble.utils.AesCipher;
import com.melrelix.wristband.ble.utils.ByteUtils;
import com.melrelix.wristband.ble.utils.CmacHelper;
import com.melrelix.wristband.ble.utils.Logger;

import java.util.Arrays;
import java.util.LinkedList;

public final class WristbandCommand {

    /**
     * The block is the first 8 input bytes followed by the first 8 CMAC bytes, then passed through
     * swapBytes. The input and the CMAC result must each have at least 8 bytes, or arraycopy
     * throws.
     */
    public static byte[] buildAuthData(byte[] bytes) {
        Logger.logError("WristbandOperate", "Wristband 原始数据:" + Arrays.toString(bytes));
        byte[] data = new byte[16];
        byte[] enCodeData = CmacHelper.cmac(bytes);
        Logger.logError("WristbandOperate", "Wristband 加签数据:" + Arrays.toString(enCodeData));
        System.arraycopy(bytes, 0, data, 0, 8);
        System.arraycopy(enCodeData, 0, data, 8, 8);
        Logger.logError("WristbandOperate", "Wristband 合并数据:" + Arrays.toString(data));
        ByteUtils.swapBytes(data);
        Log.e("WristbandOperate", "Wristband authData:" + Arrays.toString(data));
        return data;
    }



    //注册密码

    public static void sendPassword(String mac,String pwd){
        byte[] header = new byte[6];
        header[0] = 0x06;
        header[1] = 0x00;
        // 0x0a counts 10 bytes after the header: the two 0xff bytes plus 8 password bytes.
        header[2] = 0x0a;
        header[3] = 0x00;
        header[4] = 0x00;
        header[5] = 0x00;

        // Layout is the 6-byte header, two 0xff bytes, then the password's encoded bytes, all of
        // them, however many bytes each char takes.
        byte[] pwdBytes = pwd.getBytes();
        byte[] mdu = new byte[header.length + pwdBytes.length + 2];
        System.arraycopy(header, 0, mdu, 0, header.length);
        mdu[6] = (byte) 0xff;
        mdu[7] = (byte) 0xff;
        System.arraycopy(pwdBytes, 0, mdu, header.length + 2, pwdBytes.length);
        Log.e("WristbandOperate", "sendPassword send mdu length:" + mdu.length);
        sendPackedData(mac,mdu, mdu.length);

    }

    /**
     * Builds one message with command 0x03, frame and sn in bytes 6-7, and the payload from byte
     * 8. It appends that message to the caller's list in 111-byte chunks. The length field is the
     * payload length plus 2, which equals mdu.length - 6, matching the other commands' header
     * count.
     */
    static void packageData(byte[] bytes,byte frame,byte sn,LinkedList<byte[]> data){
        byte[] mdu = new byte[bytes.length + 6 + 2];
        mdu[0] = 0x03;
        mdu[1] = 0x00;
        byte[] lenBytes = ByteUtils.intToBytes(bytes.length + 2, 4);
        System.arraycopy(lenBytes, 0, mdu, 2, lenBytes.length);
        mdu[6] = frame;
        mdu[7] = sn;
        System.arraycopy(bytes, 0, mdu, 8, bytes.length);
        int maxPackageSize = 111;
        int totalPackage;
        if ((bytes.length % maxPackageSize) == 0) {
            totalPackage = bytes.length / maxPackageSize;
        } else {
            totalPackage = bytes.length / maxPackageSize + 1;
        }
        Logger.logInfo("WristbandOperate", "packagingData: " + Thread.currentThread().getName() + "  totalPackage: " + totalPackage
                + " length: " + bytes.length);
        splitIntoChunks(maxPackageSize, mdu,data);
    }
    /**
     * Recurses once per chunk, so a 250-byte message adds 111, 111 and 28 bytes. A message of
     * exactly 111 bytes or fewer is added whole as a single chunk.
     */
    private static void splitIntoChunks(int onceLength, byte[] remaining ,LinkedList<byte[]> data){
        if (remaining.length > onceLength) {
            byte[] front=new byte[onceLength];
            byte[] last=new byte[remaining.length-onceLength];
            System.arraycopy(remaining,0,front,0,onceLength);
            System.arraycopy(remaining,onceLength,last,0,last.length);
            Logger.logInfo("packagingData", onceLength + " " + onceLength);
            data.add(front);
            splitIntoChunks(onceLength,last,data);
        }
        else{
            Logger.logInfo("packagingData", "last: " + remaining.length);
            data.add(remaining);
        }
    }
    static void sendReset(String mac){
        //重启设备
        byte[] mdu = new byte[8];
        mdu[0] = 0x0e;
        mdu[1] = 0x00;
        mdu[2] = 0x02;
        mdu[3] = 0x00;
        mdu[4] = 0x00;
        mdu[5] = 0x00;

        // Bytes 6-7 are 0xff in the reset, storage and history commands. The count of 2 in byte 2
        // covers just these two bytes.
        mdu[6] = (byte) 0xff;
        mdu[7] = (byte) 0xff;
        Logger.logInfo("WristbandOperate", "reset mdu: " + Arrays.toString(mdu));
        sendPackedData(mac,mdu, mdu.length);
    }
    static void sendStorageSwitch(String mac,boolean isOpen){
        byte[] mdu = new byte[9];
        mdu[0] = 0x0f;
        mdu[1] = 0x00;
        mdu[2] = 0x03;
        mdu[3] = 0x00;
        mdu[4] = 0x00;
        mdu[5] = 0x00;

        mdu[6] = (byte) 0xff;
        mdu[7] = (byte) 0xff;
        // The switch flag is the third byte after the header, so the count in byte 2 is 3.
        mdu[8] = (byte) (isOpen ? 1 : 0);
        Logger.logInfo("WristbandOperate", "switchStorageSwitch mdu: " + Arrays.toString(mdu));
        sendPackedData(mac,mdu, mdu.length);
    }
    static void sendPowerOff(String mac){
        byte[] mdu = new byte[7];
        mdu[0] = 0x1a;
        mdu[1] = 0x00;
        mdu[2] = 0x01;
        mdu[3] = 0x00;
        mdu[4] = 0x00;
        mdu[5] = 0x00;

        // A lone zero byte after the header, giving a count of 1 in byte 2.
        mdu[6] = 0x00;
        sendPackedData(mac,mdu, mdu.length);
    }
    static void sendReadHistory(String mac,int start,int end){
        byte[] mdu = new byte[17];
        mdu[0] = 0x1b;
        mdu[1] = 0x00;
        mdu[2] = 0x0b;
        mdu[3] = 0x00;
        mdu[4] = 0x00;
        mdu[5] = 0x00;
        mdu[6] = (byte) 0xFF;
        mdu[7] = (byte) 0xFF;
        // The count 0x0b covers bytes 6-16: two 0xff bytes, this 0x01, four time bytes and the
        // 2-byte start and end.
        mdu[8] = 0x01;
        mdu[9] = 0x00;
        mdu[10] = 0x00;
        mdu[11] = 0x00;
        mdu[12] = 0x00;
        mdu[13] = 0x00;
        mdu[14] = 0x00;
        mdu[15] = 0x00;
        mdu[16] = 0x00;

        // Current epoch seconds written as hex, then reversed into little-endian byte order.
        // Long.toHexString drops leading zeros, so an odd digit count would make substring throw
        // on the last pair. A value longer than 8 hex digits would spill into the start bytes
        // at 13.
        String hexString = Long.toHexString(System.currentTimeMillis() / 1000);
        byte[] bytes = new byte[hexString.length() / 2];
        int index = 0;
        for (int i = 0; i < hexString.length(); i += 2) {
            String pair = hexString.substring(i, i + 2);
            byte b = (byte) Integer.parseInt(pair, 16);
            Logger.logInfo(i + " " + pair + " " + b);
            bytes[bytes.length - 1 - index++] = b;
        }
        // The time copy overwrites the zeros placed at 9-12. The zeros at 13-16 are then replaced
        // by start and end.
        System.arraycopy(bytes,0,mdu,9,bytes.length);

        byte[] startBytes = ByteUtils.intToBytes(start, 2);
        byte[] endBytes = ByteUtils.intToBytes(end, 2);

        // Start goes in bytes 13-14 and end in 15-16, each packed by intToBytes into two
        // bytes.
        System.arraycopy(startBytes, 0, mdu, 13, startBytes.length);
        System.arraycopy(endBytes, 0, mdu, 15, endBytes.length);
        sendPackedData(mac,mdu, mdu.length);
    }

    /**
     * Same layout and time encoding as sendReadHistory, differing only in command byte 0x1f.
     */
    static void sendReadTemperatureHistory(String mac,int start,int end){
        byte[] mdu = new byte[17];
        mdu[0] = 0x1f;
        mdu[1] = 0x00;
        mdu[2] = 0x0b;
        mdu[3] = 0x00;
        mdu[4] = 0x00;
        mdu[5] = 0x00;
        mdu[6] = (byte) 0xFF;
        mdu[7] = (byte) 0xFF;
        mdu[8] = 0x01;
        mdu[9] = 0x00;
        mdu[10] = 0x00;
        mdu[11] = 0x00;
        mdu[12] = 0x00;
        mdu[13] = 0x00;
        mdu[14] = 0x00;
        mdu[15] = 0x00;
        mdu[16] = 0x00;

        String hexString = Long.toHexString(System.currentTimeMillis() / 1000);
        byte[] bytes = new byte[hexString.length() / 2];
        int index = 0;
        for (int i = 0; i < hexString.length(); i += 2) {
            String pair = hexString.substring(i, i + 2);
            byte b = (byte) Integer.parseInt(pair, 16);
            Logger.logInfo(i + " " + pair + " " + b);
            bytes[bytes.length - 1 - index++] = b;
        }
        System.arraycopy(bytes,0,mdu,9,bytes.length);

        byte[] startBytes = ByteUtils.intToBytes(start, 2);
        byte[] endBytes = ByteUtils.intToBytes(end, 2);

        System.arraycopy(startBytes, 0, mdu, 13, startBytes.length);
        System.arraycopy(endBytes, 0, mdu, 15, endBytes.length);
        sendPackedData(mac,mdu, mdu.length);
    }
    static void sendTempMeasureInterval(String mac,int interval) {
        byte[] intervalBytes = ByteUtils.intToBytes(interval, 4);
        byte[] mdu = new byte[11];
        mdu[0] = 0x1c;
        mdu[1] = 0x00;
        mdu[2] = 0x05;
        mdu[3] = 0x00;
        mdu[4] = 0x00;
        mdu[5] = 0x00;

        // In the 0x1c, 0x1d and 0x1e commands, byte 6 is 0x00 when setting a value and 0x01 when
        // reading it back.
        mdu[6] = 0x00;

        // The interval fills bytes 7-10 in the order intToBytes returns, so the count is 5 (one
        // flag byte plus four).
        mdu[7] = intervalBytes[0];
        mdu[8] = intervalBytes[1];
        mdu[9] = intervalBytes[2];
        mdu[10] = intervalBytes[3];
        sendPackedData(mac,mdu, mdu.length);
    }
    public static void sendReadTempMeasureInterval(String mac) {
        byte[] mdu = new byte[7];
        mdu[0] = 0x1c;
        mdu[1] = 0x00;
        mdu[2] = 0x01;
        mdu[3] = 0x00;
        mdu[4] = 0x00;
        mdu[5] = 0x00;

        mdu[6] = 0x01;
        sendPackedData(mac,mdu, mdu.length);
    }
    static void sendTempAlarmValue(String mac,float alarm){
        // Scaled to tenths and truncated toward zero before packing into two bytes, so 37.5 is
        // sent as 375.
        byte[] bytes = ByteUtils.intToBytes((int) (alarm * 10), 2);
        byte[] mdu = new byte[9];
        mdu[0] = 0x1d;
        mdu[1] = 0x00;
        mdu[2] = 0x03;
        mdu[3] = 0x00;
        mdu[4] = 0x00;
        mdu[5] = 0x00;
        mdu[6] = 0x00;
        mdu[7] = bytes[0];
        mdu[8] = bytes[1];
        sendPackedData(mac,mdu, mdu.length);
    }
    public static void sendReadTempAlarmValue(String mac) {
        byte[] mdu = new byte[7];
        mdu[0] = 0x1d;
        mdu[1] = 0x00;
        mdu[2] = 0x01;
        mdu[3] = 0x00;
        mdu[4] = 0x00;
        mdu[5] = 0x00;

        mdu[6] = 0x01;
        sendPackedData(mac,mdu, mdu.length);
    }

    static void sendAlarmGear(String mac,int gear) {
        byte[] mdu = new byte[8];
        mdu[0] = 0x1e;
        mdu[1] = 0x00;
        mdu[2] = 0x02;
        mdu[3] = 0x00;
        mdu[4] = 0x00;
        mdu[5] = 0x00;
        mdu[6] = 0x00;
        // Only the low 8 bits of gear are sent.
        mdu[7] = (byte) gear;
        sendPackedData(mac,mdu, mdu.length);
    }

    public static void sendReadAlarmGear(String mac) {
        byte[] mdu = new byte[7];
        mdu[0] = 0x1e;
        mdu[1] = 0x00;
        mdu[2] = 0x01;
        mdu[3] = 0x00;
        mdu[4] = 0x00;
        mdu[5] = 0x00;

        mdu[6] = 0x01;
        sendPackedData(mac,mdu, mdu.length);
    }
    /**
     * Every single-frame command goes out as packet 0 of 1, with the payload's own length as the
     * frame's length field.
     */
    private static void sendPackedData(String mac,byte[] mdu,int length){
        Logger.logInfo("WristbandOperate", "sendPackingData: 0 1 " + length);
        writeFrame(mac, mdu, 0, 1, length, (byte) 0x28);
    }
    /**
     * Lets the caller set the packet index and total, for example for chunks built by packageData,
     * and writes with response instead.
     */
    public static void sendPackedDataWithResponse(String mac,byte[] mdu, int pack, int totalPackage, int length) {
        Logger.logInfo("WristbandOperate", "sendPackingDataHasResponse: " + pack + " " + totalPackage + " " + length);
        writeFrameWithResponse(mac, mdu, pack, totalPackage, length, (byte) 0x28);
    }

    /**
     * Returns null for a null or empty body, and both write methods then send nothing.
     */
    private static byte[] addRequestHeader( byte[] body, int sn, int totalPackage, int length, byte frame) {
        Log.e("WristbandOperate", "addRequestHeader send mdu data: " + sn + " " + totalPackage + " " + length);
        if (body == null || body.length == 0) {
            return null;
        }
        int len = body.length;
        // The frame carries the ciphertext, but byte 5 and the CMAC in bytes 6-7 come from the
        // plaintext body.
        byte[] encrypt = AesCipher.getInstance().encrypt(body);
        byte[] buffer = new byte[12 + encrypt.length];
        buffer[0] = frame;
        byte[] bytes = ByteUtils.intToBytes(totalPackage, 2);
        System.arraycopy(bytes, 0, buffer, 1, bytes.length);
        bytes = ByteUtils.intToBytes(sn, 2);
        System.arraycopy(bytes, 0, buffer, 3, bytes.length);
        // Byte 5 keeps only the low 8 bits of the plaintext length plus 12, so an 8-byte reset
        // payload gives 20.
        buffer[5] = (byte) (len + 12);
        byte[] checkDatas = CmacHelper.cmac(body);
        buffer[6] = checkDatas[0];
        buffer[7] = checkDatas[1];
        buffer[8] = 0;
        // The caller's total length goes in bytes 9-11 as three bytes, and the ciphertext starts
        // at byte 12.
        byte[] lenData = ByteUtils.intToBytes(length, 3);
        System.arraycopy(lenData, 0, buffer, 9, lenData.length);
        System.arraycopy(encrypt, 0, buffer, 12, encrypt.length);
        Log.d("WristbandOperate", "send data: " + Arrays.toString(buffer));
        return buffer;
    }

    private static void writeFrame(String mac, byte[] data, int sn, int totalPackage, int length, byte frame) {
        byte[] bytes = addRequestHeader(data, sn, totalPackage, length, frame);
        if (bytes == null) {
            return;
        }
        BaseBleManager.getInstance()
                .writeCharacteristic(mac, BleUuids.SERVICE_UUID, BleUuids.WRITE_CHARACTERISTIC_UUID, bytes);
    }


    /**
     * Identical to writeFrame except that it calls writeCharacteristicWithResponse.
     */
    private static void writeFrameWithResponse(String mac, byte[] data, int sn, int totalPackage, int length, byte frame) {
        byte[] bytes = addRequestHeader(data, sn, totalPackage, length, frame);
        if (bytes == null) {
            return;
        }
        BaseBleManager.getInstance()
                .writeCharacteristicWithResponse(mac, BleUuids.SERVICE_UUID, BleUuids.WRITE_CHARACTERISTIC_UUID, bytes);
    }
}
