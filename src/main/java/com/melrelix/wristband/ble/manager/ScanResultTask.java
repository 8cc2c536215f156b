package com.melrelix.wristband.ble.manager;

import android.bluetooth.le.ScanResult;

class ScanResultTask implements Runnable {
   final ScanResult result;
   final ScanResultCallback scanResultCallback;

   ScanResultTask(ScanResultCallback bleScanner, ScanResult result) {
      this.scanResultCallback = bleScanner;
      this.result = result;
   }

   @Override
   public void run() {
      if (this.scanResultCallback.bleScanner.scanListener != null) {
         this.scanResultCallback.bleScanner.scanListener.onLeScan(this.result.getDevice(), this.result.getRssi(), this.result.getScanRecord().getBytes());
      }

   }
}
