/*
 * Runs GATT reads and writes one after another through a single queue in a singleton. The write
 * methods look up the characteristic or descriptor on the stored GATT handle, wrap it and its
 * bytes in a BleRequest and enqueue it. A request starts at once only if the queue was empty. Each
 * read or write completion callback waits 20 ms and then calls processNext, which drops the
 * finished head and starts the next request. Requests run on the handler's thread. The callbacks
 * pass every event to the one GattEventListener set by the latest connect, and any connection
 * state change empties the queue.
 */
package com.melrelix.wristband.ble.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.melrelix.wristband.ble.callback.GattEventListener;
import com.melrelix.wristband.ble.utils.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

final class BaseBleManager {

    /**
     * This map is static and shared by every instance, keyed by device address. It holds one GATT
     * handle per connected device, and is synchronized because callbacks read it on a binder thread.
     */
    private static Map<String, BluetoothGatt> gattMap = Collections.synchronizedMap(new HashMap<String, BluetoothGatt>());
    /**
     * The head is the request now running; all access goes through this manager's monitor.
     */
    private final Queue<BleRequest> requestQueue = new LinkedList<>();
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the singleton, so the
     * first getInstance call must come from a thread that has a Looper, or construction throws.
     */
    private Handler handler = new Handler();
    /**
     * One listener serves every device: each connect replaces it, so events from all connected
     * devices reach the listener passed most recently.
     */
    private GattEventListener eventListener;
    public enum RequestType {READ_CHARACTERISTIC, READ_DESCRIPTOR, WRITE_CHARACTERISTIC, WRITE_DESCRIPTOR}

    private BaseBleManager() {
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * runs once, so concurrent first calls get the same object.
     */
    private static class SingletonHolder {
        private static BaseBleManager INSTANCE = new BaseBleManager();
    }

    public static BaseBleManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private void enqueueDescriptorRequest(RequestType type, BluetoothGattDescriptor descriptor, String address, byte[] value) {
        enqueue(new BleRequest(type, descriptor, address, value));
    }

    private void enqueueCharacteristicRequest(RequestType type,
                                              BluetoothGattCharacteristic characteristic,
                                              String address,
                                              byte[] value) {
        enqueue(new BleRequest(type, characteristic, address, value));
    }

    /**
     * Adding and checking the size happen under the same lock as processNext. For example, with an
     * empty queue, enqueue A gives size 1, so A runs; enqueue B gives size 2, so B waits for A's
     * completion.
     */
    private synchronized void enqueue(BleRequest request) {
        requestQueue.add(request);
        if (requestQueue.size() == 1) {
            BleRequest head = requestQueue.peek();
            String deviceAddress = head.deviceAddress;
            BluetoothGatt gatt = gattMap.get(deviceAddress);
            if (gatt == null) {
                // The head here is the request just added, so processNext polls it off without
                // running it.
                processNext();
            } else {
                head.execute(gatt);
            }
        }
    }

    /**
     * This removes the finished head request, then starts the next one whose device still has a
     * GATT handle. Requests for missing devices are skipped by recursion. A completion that finds
     * the queue empty, because a state change dropped its request, does nothing.
     */
    private synchronized void processNext() {
        if (requestQueue.isEmpty()) {
            return;
        }
        // The head is the request that has just completed or failed to start, so it is discarded
        // before the next one is looked at.
        requestQueue.poll();
        if (!requestQueue.isEmpty()) {
            BleRequest head = requestQueue.peek();
            String deviceAddress = head.deviceAddress;
            BluetoothGatt gatt = gattMap.get(deviceAddress);
            if (gatt == null) {
                processNext();
            } else {
                head.execute(gatt);
            }
        }
    }

    /**
     * Opens a GATT link without autoConnect, with gattCallback receiving its events. The listener
     * is stored before connectGatt, so it is in place before any callback can arrive.
     * getRemoteDevice rejects a malformed address with IllegalArgumentException.
     */
    public void connect(Context context, String address, GattEventListener listener) {
        eventListener = listener;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        BluetoothGatt gatt = device.connectGatt(context, false, gattCallback);
        // The LE 2M PHY is requested only on Android O and later, and only when the adapter
        // reports support; the call sets a preference and does not force the PHY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && adapter.isLe2MPhySupported()) {
            gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK,
                    BluetoothDevice.PHY_OPTION_NO_PREFERRED);
        }
        // The handle is stored immediately, before the connection completes, so requests can be
        // queued for this address.
        // A handle left from an earlier connect to this address is closed, not leaked.
        BluetoothGatt previous = gattMap.put(address, gatt);
        if (previous != null) {
            previous.close();
        }
        Logger.logInfo("connect-----" + address);
    }

    /**
     * Disconnects, closes and forgets the handle, and does nothing for an unknown address. Queued
     * requests for this address stay until processNext skips them for lack of a handle or a state
     * change clears them.
     */
    public void disconnect(String address) {
        BluetoothGatt gatt = gattMap.get(address);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gattMap.remove(address);
        }
    }

    /**
     * gattCallback passes every event to eventListener. Only the four completions that match a
     * RequestType also advance the queue.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            eventListener.onConnectionStateChange(gatt, status, newState);
            // The clear covers requests for every device, not only the one whose state changed,
            // and includes the head even if its operation is still running.
            synchronized (BaseBleManager.this) {
                requestQueue.clear();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            eventListener.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            eventListener.onCharacteristicRead(gatt, characteristic, status);
            // The 20 ms pause runs on the callback thread after the listener returns, which spaces
            // one operation from the next before processNext starts it.
            SystemClock.sleep(20);
            processNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            eventListener.onCharacteristicWrite(gatt, characteristic, status);
            SystemClock.sleep(20);
            processNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            eventListener.onCharacteristicChanged(gatt, characteristic);
            // Notifications are not replies to a queued request, so they pause but never advance
            // the queue.
            SystemClock.sleep(20);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            eventListener.onDescriptorRead(gatt, descriptor, status);
            SystemClock.sleep(20);
            processNext();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            eventListener.onDescriptorWrite(gatt, descriptor, status);
            SystemClock.sleep(20);
            processNext();
        }

        // No RequestType produces reliable-write or RSSI results, so these callbacks are forwarded
        // without touching the queue.
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            eventListener.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            eventListener.onReadRemoteRssi(gatt, rssi, status);
        }
    };

    /**
     * Returns silently, queuing nothing and firing no callback, if the handle, service or
     * characteristic is missing. The write type is set on the shared characteristic object when
     * the request is queued, while execute sets the value when it runs. A queued write therefore
     * uses whatever write type the latest enqueue for that characteristic set.
     */
    public void writeCharacteristic(String address, UUID serviceUid,
                                    UUID characteristicUid, byte[] value) {
        Log.d("BaseBleManager", "writeCharacteristic " + address);
        BluetoothGatt gatt = gattMap.get(address);
        if (gatt == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(serviceUid);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUid);
        if (characteristic == null) {
            return;
        }
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        enqueueCharacteristicRequest(RequestType.WRITE_CHARACTERISTIC, characteristic, address, value);
    }

    /**
     * Same lookup as writeCharacteristic, but with the default write type, which asks the device
     * to acknowledge each write.
     */
    public void writeCharacteristicWithResponse(String address, UUID serviceUid,
                                    UUID characteristicUid, byte[] value) {
        Log.d("BaseBleManager", "writeCharacteristicWithResponse " + address);
        BluetoothGatt gatt = gattMap.get(address);
        if (gatt == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(serviceUid);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUid);
        if (characteristic == null) {
            return;
        }
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        enqueueCharacteristicRequest(RequestType.WRITE_CHARACTERISTIC, characteristic, address, value);
    }


    /**
     * Resolves service, characteristic and descriptor in turn, and drops the write without notice
     * at the first one missing.
     */
    public void writeDescriptor(String address, UUID serviceUid,
                                UUID characteristicUid, UUID descriptorUid, byte[] value) {
        BluetoothGatt gatt = gattMap.get(address);
        if (gatt == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(serviceUid);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUid);
        if (characteristic == null) {
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUid);
        if (descriptor == null) {
            return;
        }
        enqueueDescriptorRequest(RequestType.WRITE_DESCRIPTOR, descriptor, address, value);
    }

    /**
     * Removing the in-flight head breaks the one-in-flight rule.
     */
    synchronized void removeRequestsFor(String address) {
        Iterator<BleRequest> i = requestQueue.iterator();
        while (i.hasNext()) {
            final BleRequest request = i.next();
            if (request.deviceAddress.equals(address)) {
                i.remove();
            }
        }
    }

    /**
     * An inner class, so each request keeps its manager in owner and uses that manager's handler
     * and processNext. A constructor sets either the characteristic or the descriptor, and type
     * must name the same kind, because execute reads only the field its case needs.
     */
    public class BleRequest {
        final BaseBleManager owner;
        final RequestType type;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        private byte[] value;
        private String deviceAddress;

        public BleRequest(RequestType type,
                          BluetoothGattCharacteristic characteristic,
                          String address,
                          byte[] value) {
            this.owner = BaseBleManager.this;
            this.type = type;
            this.characteristic = characteristic;
            this.deviceAddress = address;
            this.value = value;
        }

        public BleRequest(RequestType type,
                          BluetoothGattDescriptor descriptor,
                          String address,
                          byte[] value) {
            this.owner = BaseBleManager.this;
            this.type = type;
            this.descriptor = descriptor;
            this.deviceAddress = address;
            this.value = value;
        }

        /**
         * The operation is posted to the handler's thread. A false return brings no completion
         * callback, so it is logged and the queue moves on to the next request.
         */
        public void execute(final BluetoothGatt gatt) {
            // Posting moves the GATT call off the caller's thread and out of the manager's lock,
            // which enqueue holds when it calls this. The request stays at the head until
            // processNext removes it.
            owner.handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case WRITE_CHARACTERISTIC:
                            // The value is copied into the characteristic only at execution time,
                            // so queued writes to the same characteristic each keep their own
                            // bytes; descriptor writes do the same below.
                            characteristic.setValue(value);
                            if (!gatt.writeCharacteristic(characteristic)) {
                                Logger.logInfo("Characteristic is not valid" + characteristic.getUuid().toString());
                                owner.processNext();
                            }
                            break;
                        case READ_CHARACTERISTIC:
                            if (!gatt.readCharacteristic(characteristic)) {
                                Logger.logInfo("Characteristic is not valid: " + characteristic.getUuid().toString());
                                owner.processNext();
                            }
                            break;
                        case WRITE_DESCRIPTOR:
                            descriptor.setValue(value);
                            if (!gatt.writeDescriptor(descriptor)) {
                                Logger.logInfo("descriptor is not valid");
                                owner.processNext();
                            }
                            break;
                        case READ_DESCRIPTOR:
                            if (!gatt.readDescriptor(descriptor)) {
                                Logger.logInfo("Descriptor is not valid");
                                owner.processNext();
                            }
                    }
                }
            });
        }
    }
}
