/*
 * Wraps the platform BLE scanner as a process-wide singleton. startScan builds low-latency
 * settings and starts an unfiltered scan whose results go to one ScanResultCallback, which hands
 * them to the LeScanListener set here. stopScan must pass that same callback object, which is why
 * it is a field created once with the instance.
 */
package com.melrelix.wristband.ble.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.melrelix.wristband.ble.callback.LeScanListener;

import java.util.ArrayList;
import java.util.List;

final class BleScanner {
   private BluetoothLeScanner leScanner;
   /**
    * Left empty, so the scan is unfiltered and every advertisement is reported.
    */
   private List<ScanFilter> scanFilters = new ArrayList<>();
   private ScanSettings scanSettings;
   private ScanCallback scanCallback = new ScanResultCallback(this);
   private Context context;
   LeScanListener scanListener;
   private static BleScanner instance;

   private BleScanner(Context context) {
      this.context = context;
   }

   /**
    * Only the first caller's context is kept; contexts passed once the instance exists are
    * ignored.
    */
   public static BleScanner getInstance(Context context) {
      if (instance == null) {
         synchronized(BleScanner.class) {
            if (instance == null) {
               instance = new BleScanner(context);
            }
         }
      }

      return instance;
   }

   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
   public void startScan() {
      BluetoothManager bluetoothManager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);
      BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
      this.leScanner = bluetoothAdapter.getBluetoothLeScanner();
      boolean isOffloadedScanBatchingSupported = bluetoothAdapter.isOffloadedScanBatchingSupported();
      ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

      boolean isMIUI = Build.MANUFACTURER.equals("Xiaomi");
      // Batched reports only on newer systems that support offloaded batching, never on Xiaomi devices
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || !isOffloadedScanBatchingSupported || isMIUI) {
         builder.setReportDelay(0L);
      } else {
         builder.setReportDelay(300L);
      }

      this.scanSettings = builder.build();
      // getBluetoothLeScanner returns null while Bluetooth is off, and then no scan is started.
      if (this.leScanner != null) {
         this.leScanner.startScan(this.scanFilters, this.scanSettings, this.scanCallback);
      }

   }

   public void stopScan() {
      BluetoothManager bluetoothManager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);
      BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
      this.leScanner = bluetoothAdapter.getBluetoothLeScanner();
      if (this.leScanner != null && this.scanCallback != null) {
         this.leScanner.stopScan(this.scanCallback);
      }

   }

   public void setScanListener(LeScanListener scanListener) {
      this.scanListener = scanListener;
   }
}
