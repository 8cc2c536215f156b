/*
 * Stand-in for the BLE wristband, a device these machines lack; it is not part of the library.
 * Under Robolectric (the Android host here) it advertises the band's scan records, wakes on the
 * library's wake advertisement, and answers the library's GATT protocol (authentication,
 * encrypted command frames, every command) from its own state.
 */
package com.melrelix.wristband.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melrelix.wristband.ble.common.BleUuids;
import com.melrelix.wristband.ble.utils.AesCipher;
import com.melrelix.wristband.ble.utils.ByteUtils;
import com.melrelix.wristband.ble.utils.CmacHelper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WristbandStandIn {
    private static final int DEFAULT_INTERVAL = 60, DEFAULT_ALARM_TENTHS = 375, DEFAULT_GEAR = 2;

    private final String mac;
    private final String password;
    private final int txPower = -4;
    /** 3-bit mode, 6-bit major, 7-bit minor: 1.2.3. */
    private final int firmwareVersion = (1 << 13) | (2 << 7) | 3;
    public int versionCode = 3;
    private final boolean sensor = true;
    public boolean storage = true;
    public float temperature = 36.5f;
    private final int rssi = -60;
    public boolean awake;
    /** When set, every characteristic write is refused with a failure status. */
    public boolean failWrites;
    /** The last firmware image received whole. */
    public byte[] firmware;
    public int interval = DEFAULT_INTERVAL, alarmTenths = DEFAULT_ALARM_TENTHS, gear = DEFAULT_GEAR;
    private final List<byte[]> history = new ArrayList<>();
    private final List<byte[]> temperatures = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public WristbandStandIn(String mac, String password) {
        this.mac = mac;
        this.password = password;
    }

    /** A record of a band seen at epoch seconds, with its rssi. */
    public void addHistory(long seconds, String seenMac, int seenRssi) {
        byte[] r = new byte[16];
        r[0] = (byte) 0xAA;
        le(r, 1, seconds, 4);
        byte[] m = macBytes(seenMac);
        for (int i = 0; i < 6; i++) {
            r[5 + i] = m[5 - i];
        }
        r[11] = (byte) seenRssi;
        r[15] = 0x55;
        history.add(r);
    }

    public void addTemperature(long seconds, float celsius) {
        byte[] r = new byte[8];
        r[0] = (byte) 0xAA;
        le(r, 1, seconds, 4);
        le(r, 5, Math.round(celsius * 256), 2);
        r[7] = 0x55;
        temperatures.add(r);
    }

    /**
     * One advertising round: wakes on a valid wake advertisement from the phone, takes GATT
     * connections to its address, and sends its scan records to every active scan.
     */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        AdvertiseData wake = advertiser == null ? null : shadowOf(advertiser).getLastAdvertisingData();
        if (wake != null && isWakeFor(wake.getManufacturerSpecificData().get(0x0639))) {
            awake = true;
        }
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(gatt -> new Link(gatt));
        List<byte[]> records = new ArrayList<>();
        records.add(record(new byte[]{0x00}, staticInfo()));
        records.add(record(new byte[]{0x03}, combined()));
        if (awake) {
            records.add(record(new byte[]{(byte) 0xFC, (byte) versionCode, (byte) ((sensor ? 2 : 0) | (storage ? 1 : 0))}, config()));
        }
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            for (byte[] record : records) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos()));
            }
        }
    }

    private boolean isWakeFor(byte[] data) {
        if (data == null || data.length != 21 || data[0] != (byte) 0xCA || data[1] != (byte) 0xFC || data[2] != 0x30) {
            return false;
        }
        byte[] token = CmacHelper.cmac(Arrays.copyOfRange(data, 3, 17));
        return new String(data, 3, 12, StandardCharsets.US_ASCII).equals(mac.replace(":", "").toUpperCase())
                && new String(data, 17, 4, StandardCharsets.US_ASCII).equals(String.format("%02X%02X", token[0], token[1]));
    }

    private byte[] staticInfo() {
        byte[] p = new byte[20];
        p[6] = (byte) txPower;
        p[7] = (byte) (firmwareVersion >> 8);
        p[8] = (byte) firmwareVersion;
        return p;
    }

    private byte[] combined() {
        int t = Math.round(temperature * 256);
        return new byte[]{0x20, (byte) (t >> 8), (byte) t, 0, 0};
    }

    private byte[] config() {
        byte[] p = new byte[versionCode == 2 ? 14 : 16];
        le(p, 0, history.size(), 2);
        p[6] = (byte) rssi;
        if (p.length == 16) {
            le(p, 12, temperatures.size(), 2);
        }
        return p;
    }

    /** Flags, then manufacturer data 0x0639 with 0xCA, the frame head, payload and check bytes. */
    private static byte[] record(byte[] head, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        out.write(0x01);
        out.write(0x06);
        out.write(4 + head.length + payload.length + 2);
        out.write(0xFF);
        out.write(0x39);
        out.write(0x06);
        out.write(0xCA);
        out.writeBytes(head);
        out.writeBytes(payload);
        out.write(CmacHelper.cmac(payload), 0, 2);
        return out.toByteArray();
    }

    /** One GATT connection: its service, its session key material and the replies it sends. */
    private class Link extends BluetoothGattCallback {
        private final ShadowBluetoothGatt shadow;
        private final BluetoothGattCallback library;
        private byte[] iv;
        private final ByteArrayOutputStream chunks = new ByteArrayOutputStream();

        Link(BluetoothGatt gatt) {
            shadow = shadowOf(gatt);
            library = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(BleUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BleUuids.WRITE_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(BleUuids.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(characteristic);
            shadow.setGattCallback(this);
            later(() -> library.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        }

        /** Like a phone's stack: later, on the main looper, and never after the GATT is closed. */
        private void later(Runnable callback) {
            main.post(() -> {
                if (!shadow.isClosed()) {
                    callback.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            later(() -> library.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(() -> library.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            later(() -> library.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            List<byte[]> replies = failWrites ? new ArrayList<>() : receive(characteristic.getValue().clone());
            later(() -> library.onCharacteristicWrite(gatt, characteristic, failWrites ? BluetoothGatt.GATT_FAILURE : status));
            for (byte[] reply : replies) {
                later(() -> {
                    characteristic.setValue(reply);
                    library.onCharacteristicChanged(gatt, characteristic);
                });
            }
        }

        private List<byte[]> receive(byte[] data) {
            List<byte[]> replies = new ArrayList<>();
            if (iv == null) {
                // Authentication: the phone's 8 random bytes and their CMAC, reversed.
                byte[] plain = data;
                ByteUtils.reverse(plain);
                byte[] r = Arrays.copyOf(plain, 8);
                if (data.length == 16 && Arrays.equals(Arrays.copyOf(CmacHelper.cmac(r), 8), Arrays.copyOfRange(plain, 8, 16))) {
                    iv = CmacHelper.cmac(Arrays.copyOf(r, 4));
                    byte[] v = new byte[8];
                    new SecureRandom().nextBytes(v);
                    byte[] answer = Arrays.copyOf(v, 16);
                    System.arraycopy(CmacHelper.cmac(v), 0, answer, 8, 8);
                    ByteUtils.reverse(answer);
                    replies.add(answer);
                }
                return replies;
            }
            byte[] body = crypt(Cipher.DECRYPT_MODE, Arrays.copyOfRange(data, 12, data.length));
            byte[] check = CmacHelper.cmac(body);
            if (data[0] != 0x28 || check[0] != data[6] || check[1] != data[7]) {
                return replies;
            }
            int count = (int) leValue(data, 1, 2);
            int index = (int) leValue(data, 3, 2);
            if (count > 1 || body[0] == 0x03) {
                chunks.writeBytes(body);
                if (index == count - 1) {
                    byte[] message = chunks.toByteArray();
                    chunks.reset();
                    boolean whole = message.length == leValue(message, 2, 4) + 6;
                    if (whole) {
                        firmware = Arrays.copyOfRange(message, 8, message.length);
                    }
                    replies.add(frame(status(message, whole), 0, 1));
                }
                return replies;
            }
            boolean set = body.length > 7 && body[6] == 0;
            switch (body[0]) {
                case 0x06:
                    replies.add(frame(status(body, new String(body, 8, body.length - 8, StandardCharsets.UTF_8).equals(password)), 0, 1));
                    break;
                case 0x1C:
                    if (set) {
                        interval = (int) leValue(body, 7, 4);
                    }
                    replies.add(frame(set ? status(body, true) : value(body, interval, 4), 0, 1));
                    break;
                case 0x1D:
                    if (set) {
                        alarmTenths = (int) leValue(body, 7, 2);
                    }
                    replies.add(frame(set ? status(body, true) : value(body, alarmTenths, 2), 0, 1));
                    break;
                case 0x1E:
                    if (set) {
                        gear = body[7];
                    }
                    replies.add(frame(set ? status(body, true) : value(body, gear, 1), 0, 1));
                    break;
                case 0x0F:
                    storage = body[8] == 1;
                    replies.add(frame(status(body, true), 0, 1));
                    break;
                case 0x0E:
                    interval = DEFAULT_INTERVAL;
                    alarmTenths = DEFAULT_ALARM_TENTHS;
                    gear = DEFAULT_GEAR;
                    replies.add(frame(status(body, true), 0, 1));
                    break;
                case 0x1A:
                    awake = false;
                    replies.add(frame(status(body, true), 0, 1));
                    break;
                case 0x1B:
                    records(body, history, 7, replies);
                    break;
                case 0x1F:
                    records(body, temperatures, 14, replies);
                    break;
                default:
                    replies.add(frame(status(body, false), 0, 1));
            }
            return replies;
        }

        /**
         * Records first..last: a 14-byte head, then at most perPacket records a packet. A range
         * reaching past the last record is answered with none.
         */
        private void records(byte[] body, List<byte[]> held, int perPacket, List<byte[]> replies) {
            int first = (int) leValue(body, 13, 2);
            int last = (int) leValue(body, 15, 2);
            if (last >= held.size()) {
                last = first - 1;
            }
            int total = Math.max(1, (last - first + perPacket) / perPacket);
            byte[] head = new byte[14];
            head[0] = body[0];
            System.arraycopy(body, 9, head, 2, 4);
            le(head, 6, Math.max(0, last - first + 1), 2);
            System.arraycopy(macBytes(mac), 0, head, 8, 6);
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.writeBytes(head);
            for (int i = 0; i < total; i++) {
                for (int j = first + i * perPacket; j <= last && j < first + (i + 1) * perPacket; j++) {
                    packet.writeBytes(held.get(j));
                }
                replies.add(frame(packet.toByteArray(), i, total));
                packet.reset();
            }
        }

        private byte[] frame(byte[] body, int index, int count) {
            byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, body);
            byte[] frame = new byte[12 + encrypted.length];
            frame[0] = 0x28;
            le(frame, 1, count, 2);
            le(frame, 3, index, 2);
            frame[5] = (byte) (body.length + 12);
            System.arraycopy(CmacHelper.cmac(body), 0, frame, 6, 2);
            le(frame, 9, body.length, 3);
            System.arraycopy(encrypted, 0, frame, 12, encrypted.length);
            return frame;
        }

        private byte[] crypt(int mode, byte[] data) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(mode, new SecretKeySpec(AesCipher.defaultKey, "AES"), new IvParameterSpec(iv));
                return cipher.doFinal(data);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static byte[] status(byte[] command, boolean ok) {
        byte[] reply = Arrays.copyOf(command, 8);
        reply[7] = (byte) (ok ? 0 : 1);
        return reply;
    }

    private static byte[] value(byte[] command, long value, int size) {
        byte[] reply = Arrays.copyOf(command, 7 + size);
        le(reply, 7, value, size);
        return reply;
    }

    private static byte[] macBytes(String text) {
        byte[] m = new byte[6];
        String hex = text.replace(":", "");
        for (int i = 0; i < 6; i++) {
            m[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return m;
    }

    private static void le(byte[] to, int at, long value, int size) {
        for (int i = 0; i < size; i++) {
            to[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static long leValue(byte[] from, int at, int size) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (from[at + i] & 0xFF);
        }
        return value;
    }
}
