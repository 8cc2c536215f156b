/*
 * Holds connection data for all wristbands as static maps keyed by MAC address, plus the listeners
 * the app registers. setDeviceConnected marks an address with state 5 and copies its scanned
 * module into connectedModules; disconnectDevice closes the link and clears its entries;
 * setDeviceDisconnected does the same and then reports the change. Listener calls are posted to
 * mainHandler, so they run on the looper of the thread that first loaded this class.
 */
package com.melrelix.wristband.ble.manager;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.melrelix.wristband.ble.bean.TemperatureHistory;
import com.melrelix.wristband.ble.bean.WristbandHistory;
import com.melrelix.wristband.ble.bean.WristbandModule;
import com.melrelix.wristband.ble.enums.ConnectionState;
import com.melrelix.wristband.ble.interfaces.outside.OnChangeListener;
import com.melrelix.wristband.ble.interfaces.outside.OnConnStateListener;
import com.melrelix.wristband.ble.interfaces.outside.OnFirmwareUpgradeListener;
import com.melrelix.wristband.ble.interfaces.outside.OnReadAllHistoryDataListener;
import com.melrelix.wristband.ble.interfaces.outside.OnReadHistoryDataListener;
import com.melrelix.wristband.ble.interfaces.outside.OnReadValueListener;

import java.util.HashMap;

public final class ConnectionRegistry {
   public static OnConnStateListener connStateListener;
   public static OnReadHistoryDataListener<WristbandHistory> wristbandHistoryListener;
   public static OnReadAllHistoryDataListener<WristbandHistory> allWristbandHistoryListener;
   public static OnReadHistoryDataListener<TemperatureHistory> temperatureHistoryListener;
   public static OnReadAllHistoryDataListener<TemperatureHistory> allTemperatureHistoryListener;
   public static OnFirmwareUpgradeListener firmwareUpgradeListener;
   public static final Handler mainHandler = new Handler();
   public static final HashMap<String, WristbandModule> modules = new HashMap<>();
   /**
    * Values are the state numbers GattDispatcher uses to pick a notification handler; 5 is stored
    * when a connection completes.
    */
   public static final HashMap<String, Integer> connStates = new HashMap<>();
   public static final HashMap<String, WristbandModule> connectedModules = new HashMap<>();
   public static final HashMap<String, OnChangeListener> changeListeners = new HashMap<>();
   public static final HashMap<String, OnReadValueListener> valueListeners = new HashMap<>();
   public static final byte[] sendBuffer = new byte[16];

   public static void setDeviceConnected(final String address) {
      Log.d("ConnWristbandManager", address + " 连接完成");
      // The listener is copied before posting, so the posted callback uses the one set now even if
      // the field changes before it runs.
      final OnConnStateListener listener = connStateListener;
      if (listener != null) {
         mainHandler.post(new Runnable() {
            @Override
            public void run() {
               listener.onUpdateConnState(address, ConnectionState.Connect_Complete);
            }
         });
      }

      connStates.put(address, 5);
      WristbandModule module = modules.get(address);

      // If the address has no scanned module, null is stored as its value.
      connectedModules.put(address, module);
   }

   public static void setDeviceDisconnected(final String address) {
      if (!TextUtils.isEmpty(address)) {
         Log.d("ConnWristbandManager", address + " setDeviceDisconnected!");
         // Entries are cleared before the Disconnect event is posted, so by the time the listener
         // runs the device is gone from every map cleared below.
         disconnectDevice(address);
         final OnConnStateListener listener = connStateListener;
         if (listener != null) {
            mainHandler.post(new Runnable() {
               @Override
               public void run() {
                  listener.onUpdateConnState(address, ConnectionState.Disconnect);
               }
            });
         }

      }
   }

   public static void disconnectDevice(String address) {
      Log.d("ConnWristbandManager", "disconnect " + address);
      BaseBleManager.getInstance().disconnect(address);
      // Removing a key that is not present leaves these maps unchanged, so an unknown address
      // causes no error here.
      modules.remove(address);
      connectedModules.remove(address);
      connStates.remove(address);
      changeListeners.remove(address);
      BaseBleManager.getInstance().removeRequestsFor(address);
   }
}
