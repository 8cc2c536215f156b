/*
 * Forwards each result of a delivered batch, in list order, to the scanner's current listener,
 * passing the advertisement bytes or an empty array when a result has no scan record.
 */
package com.melrelix.wristband.ble.manager;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.List;

class BatchResultTask implements Runnable {
   final List<ScanResult> results;
   final ScanResultCallback scanResultCallback;

   BatchResultTask(ScanResultCallback callback, List<ScanResult> results) {
      this.scanResultCallback = callback;
      this.results = results;
   }

   @Override
   public void run() {
      for(int i = 0; i < this.results.size(); ++i) {
         ScanResult result = this.results.get(i);
         ScanRecord record = result.getScanRecord();
         // The listener is read again for every result, so clearing it partway through a batch
         // drops the remaining results.
         if (this.scanResultCallback.bleScanner.scanListener != null) {
            this.scanResultCallback.bleScanner.scanListener.onLeScan(result.getDevice(), result.getRssi(), record == null ? new byte[0] : record.getBytes());
         }
      }

   }
}
