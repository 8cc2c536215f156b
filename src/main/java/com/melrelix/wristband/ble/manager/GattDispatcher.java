/*
 * Routes each characteristic notification to a decoder chosen by the sending device's current
 * connection state in ConnectionRegistry. Decoders are created lazily and cached per state, so one
 * instance serves every device in that state. A notification from a device with no recorded state
 * or module is treated as a lost connection and the device is torn down.
 */
package com.melrelix.wristband.ble.manager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;
import android.util.SparseArray;

import com.melrelix.wristband.ble.bean.WristbandModule;
import com.melrelix.wristband.ble.notify.AuthResponseHandler;
import com.melrelix.wristband.ble.notify.FirmwareUpgradeHandler;
import com.melrelix.wristband.ble.notify.HistoryDataHandler;
import com.melrelix.wristband.ble.notify.IntValueHandler;
import com.melrelix.wristband.ble.notify.LevelHandler;
import com.melrelix.wristband.ble.notify.ModifyResultAckHandler;
import com.melrelix.wristband.ble.notify.ModifyResultHandler;
import com.melrelix.wristband.ble.notify.ModifyResultReplyHandler;
import com.melrelix.wristband.ble.notify.NotifyHandler;
import com.melrelix.wristband.ble.notify.PasswordVerifyHandler;
import com.melrelix.wristband.ble.notify.PowerOffHandler;
import com.melrelix.wristband.ble.notify.ResetDeviceHandler;
import com.melrelix.wristband.ble.notify.StorageSwitchHandler;
import com.melrelix.wristband.ble.notify.TemperatureHistoryHandler;
import com.melrelix.wristband.ble.notify.TemperatureHistoryDataHandler;
import com.melrelix.wristband.ble.notify.VoltageHandler;
import com.melrelix.wristband.ble.notify.WristbandHistoryHandler;

import java.util.Arrays;

final class GattDispatcher {
   // One handler per connection state, created on first use
   private SparseArray<NotifyHandler> decoders = new SparseArray<>();

   /**
    * Holder idiom: the instance is created when DispatcherHolder is first loaded, which the JVM
    * does once and thread-safely.
    */
   public static GattDispatcher getInstance() {
      return GattDispatcher.DispatcherHolder.instance;
   }

   /**
    * States 3, 4 and 7 to 20 each map to one handler; any other state, such as 5 stored once a
    * connection completes, throws IllegalArgumentException out of dispatchCharacteristic.
    */
   private NotifyHandler createDecoder(int state) {
      if (state == 3) {
         return new AuthResponseHandler();
      } else if (state == 4) {
         return new PasswordVerifyHandler();
      } else if (state == 7) {
         return new FirmwareUpgradeHandler();
      } else if (state == 8) {
         return new PowerOffHandler();
      } else if (state == 9) {
         return new HistoryDataHandler();
      } else if (state == 10) {
         return new StorageSwitchHandler();
      } else if (state == 11) {
         return new WristbandHistoryHandler();
      } else if (state == 12) {
         return new IntValueHandler();
      } else if (state == 13) {
         return new ModifyResultReplyHandler();
      } else if (state == 14) {
         return new VoltageHandler();
      } else if (state == 15) {
         return new ModifyResultHandler();
      } else if (state == 16) {
         return new LevelHandler();
      } else if (state == 17) {
         return new ModifyResultAckHandler();
      } else if (state == 18) {
         return new TemperatureHistoryDataHandler();
      } else if (state == 19) {
         return new TemperatureHistoryHandler();
      } else if (state == 20) {
         return new ResetDeviceHandler();
      } else {
         throw new IllegalArgumentException("没有为 State 定义相应的 ConnProgress！");
      }
   }

   final void dispatchCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      byte[] data = characteristic.getValue();
      String macAddress = gatt.getDevice().getAddress();
      WristbandModule module = ConnectionRegistry.modules.get(macAddress);
      Log.i("ConnBleDeviceManager", "onCharacterChanged:原始数据" + Arrays.toString(data));
      // Both lookups use the MAC address, the same key ConnectionRegistry uses for its maps.
      Integer state = ConnectionRegistry.connStates.get(macAddress);
      if (state != null && module != null) {
         Log.i("ConnBleDeviceManager", "The current status is: " + state);
         // Example: the first notification in state 11 creates a WristbandHistoryHandler, stores
         // it under 11 and decodes with it; later state-11 notifications reuse it, for this or any
         // other device.
         if (this.decoders.get(state) == null) {
            NotifyHandler notifyHandler = this.createDecoder(state);
            this.decoders.put(state, notifyHandler);
            notifyHandler.onNotify(gatt, characteristic);
         } else {
            this.decoders.get(state).onNotify(gatt, characteristic);
         }

      } else {
         // A missing state or module means the device is unknown here, so it is disconnected and
         // the listener gets a Disconnect event instead of a decode.
         ConnectionRegistry.setDeviceDisconnected(macAddress);
      }
   }

   private static class DispatcherHolder {
      private static GattDispatcher instance = new GattDispatcher();
   }
}
