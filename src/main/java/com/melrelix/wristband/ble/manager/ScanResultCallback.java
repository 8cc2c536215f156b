/*
 * Receives platform scan callbacks and moves their handling onto the BleThreadPool executor, one
 * task per single result or per batch, so listener work runs off the callback thread.
 */
package com.melrelix.wristband.ble.manager;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.melrelix.wristband.ble.common.BleThreadPool;

import java.util.List;

class ScanResultCallback extends ScanCallback {
   final BleScanner bleScanner;

   ScanResultCallback(BleScanner scanner) {
      this.bleScanner = scanner;
   }

   public void onScanResult(int callbackType, ScanResult result) {
      BleThreadPool.getInstance().getExecutor().execute(new ScanResultTask(this, result));
   }

   public void onBatchScanResults(List<ScanResult> results) {
      BleThreadPool.getInstance().getExecutor().execute(new BatchResultTask(this, results));
   }
}
