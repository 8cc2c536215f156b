/*
 * Handles the GATT callbacks for a wristband link and drives the setup that follows a connection.
 * onConnectionStateChange marks the address as state 2, reports Connected on the shared handler
 * and starts service discovery. onServicesDiscovered enables notifications on the write
 * characteristic, marks state 3, stores a fresh 8-byte IV in ConnectionRegistry.sendBuffer and
 * writes the authentication data built from it. Incoming notifications go to GattDispatcher, and
 * every failure path ends in disconnectByAddress. The maps and handler are the static objects of
 * ConnectionRegistry, so all instances read and write the same state.
 */
package com.melrelix.wristband.ble.manager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;

import com.melrelix.wristband.ble.bean.WristbandModule;
import com.melrelix.wristband.ble.common.BleUuids;
import com.melrelix.wristband.ble.callback.GattEventListener;
import com.melrelix.wristband.ble.enums.ConnectionState;
import com.melrelix.wristband.ble.interfaces.outside.OnChangeListener;
import com.melrelix.wristband.ble.interfaces.outside.OnConnStateListener;
import com.melrelix.wristband.ble.interfaces.outside.OnReadValueListener;
import com.melrelix.wristband.ble.utils.Logger;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

public class BaseWristbandManager implements GattEventListener {

    /**
     * These fields alias ConnectionRegistry's static maps, keyed by device address, so a change
     * made here is seen by every manager and by the registry itself.
     */
    protected HashMap<String, Integer> stateMap = ConnectionRegistry.connStates;
    protected HashMap<String, WristbandModule> moduleMap = ConnectionRegistry.modules;
    protected HashMap<String, OnChangeListener> changeListeners = ConnectionRegistry.changeListeners;
    protected HashMap<String, OnReadValueListener> readValueListeners = ConnectionRegistry.valueListeners;
    protected Handler handler = ConnectionRegistry.mainHandler;
    /**
     * Module of the most recent connect attempt; the timeout below disconnects it and then clears
     * it.
     */
    protected WristbandModule connectedModule;
    /**
     * Connection timeout posted by subclasses once they start connecting. onConnectionStateChange
     * cancels it on any state callback, so it fires only when no such callback arrives within the
     * delay.
     */
    protected Runnable disconnectRunnable = new Runnable() {

        @Override
        public void run() {
            if (connectedModule != null) {
                Log.i("ConnWristbandManager", "execute disconnected runnable!");
                disconnectByAddress(connectedModule.getMacAddress());
                connectedModule = null;
            }
        }
    };

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // 建立连接事件
        final String address = gatt.getDevice().getAddress();
        // The timeout is cancelled before the outcome is checked, so a failed connection is
        // handled by the else branch and not a second time by the timeout.
        handler.removeCallbacks(disconnectRunnable);
        Log.e("ConnWristbandManager", "connectStateChange " + address + " status: " + status + " newState: " + newState);
        // 连接成功 那么去发现服务
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
            // 修改连接状态
            stateMap.put(address, 2);
            // The listener is read once and captured, so the posted task reports to whichever
            // listener was registered when the link came up. The report runs on the shared handler
            // rather than on the GATT callback thread.
            final OnConnStateListener connStateListener = ConnectionRegistry.connStateListener;
            if (connStateListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connStateListener.onUpdateConnState(address, ConnectionState.Connected);
                    }
                });
            }
            // Discovery has to succeed before any characteristic can be used; its result arrives
            // in onServicesDiscovered.
            gatt.discoverServices();
        } else {
            // 连接失败
            Log.e("ConnWristbandManager", "connectStateChange connect " + address + " failed");
            // A status other than success, or a new state other than connected (a normal
            // disconnect included), tears down the device entry.
            disconnectByAddress(address);
        }

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // 在服务发现成功以后，去写描述符
            BluetoothGattService service = gatt.getService(BleUuids.SERVICE_UUID);
            // A missing service or write characteristic leaves the device unusable, so it is
            // disconnected at once.
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(BleUuids.WRITE_CHARACTERISTIC_UUID);
            if (characteristic == null) {
                disconnectByAddress(gatt.getDevice().getAddress());
                return;
            }
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.CLIENT_CONFIG_UUID);
            // Without the client configuration descriptor no descriptor write is issued, but setup
            // still goes on to the authentication step.
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                BaseBleManager.getInstance().writeDescriptor(gatt.getDevice().getAddress(),
                        BleUuids.SERVICE_UUID, BleUuids.WRITE_CHARACTERISTIC_UUID, BleUuids.CLIENT_CONFIG_UUID,
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            // Recorded after the descriptor write is queued and before the authentication data is
            // sent.
            stateMap.put(gatt.getDevice().getAddress(), 3);
            byte[] ivB = new byte[8];
            final Random random = new SecureRandom();
            // nextInt(128) keeps each IV byte in 0..127, so none is negative. The same bytes are
            // mirrored into the first eight slots of ConnectionRegistry.sendBuffer before the
            // authentication write.
            for (int i = 0; i < 8; i++) {
                ivB[i] = (byte) random.nextInt(128);
                ConnectionRegistry.sendBuffer[i] = ivB[i];
            }
            Logger.logInfo("ConnWristbandManager", "ivB:" + Arrays.toString(ConnectionRegistry.sendBuffer));
            BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), BleUuids.SERVICE_UUID, BleUuids.WRITE_CHARACTERISTIC_UUID,
                    WristbandCommand.buildAuthData(ivB));
        } else {
            // 发现service失败，断开连接
            disconnectByAddress(gatt.getDevice().getAddress());
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {
    }

    /**
     * Left empty here; WristbandConnManager overrides it to continue firmware transfers.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {

    }

    /**
     * Notifications from the device are handed to GattDispatcher for handling.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // 这里去进行分发
        GattDispatcher.getInstance().dispatchCharacteristic(gatt, characteristic);
    }

    /**
     * Descriptor, reliable-write, MTU and RSSI callbacks are ignored, so the descriptor write
     * queued during discovery is not awaited before authentication is sent.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    }

    /**
     * Failures are routed through here, and all it does is mark the address as disconnected in
     * ConnectionRegistry.
     */
    protected void disconnectByAddress(String address) {
        ConnectionRegistry.setDeviceDisconnected(address);
    }
}
