package com.melrelix.wristband.ble.manager;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

/**
 * Forwards one scan result to the scanner's listener. The listener is read when the task runs, so
 * a result that arrives after it is cleared is dropped.
 */
class ScanResultTask implements Runnable {
   final ScanResult result;
   final ScanResultCallback scanResultCallback;

   ScanResultTask(ScanResultCallback callback, ScanResult result) {
      this.scanResultCallback = callback;
      this.result = result;
   }

   @Override
   public void run() {
      // A result may come without a scan record; it is passed on with no bytes.
      ScanRecord record = this.result.getScanRecord();
      if (this.scanResultCallback.bleScanner.scanListener != null) {
         this.scanResultCallback.bleScanner.scanListener.onLeScan(this.result.getDevice(), this.result.getRssi(), record == null ? new byte[0] : record.getBytes());
      }

   }
}
