/*
 * Turns scan results into a list of wristband modules and reports that list every second. onLeScan
 * keeps one module per MAC address in first-seen order and passes valid advertisements to
 * dealWithScanRecord, which picks a frame type from byte 8, copies the payload into a buffer
 * reused per device and type, compares two check bytes against CmacHelper.cmac of that payload,
 * and only then updates the module's frame. startScan starts the report loop and platform scan
 * together; stopScan stops both.
 */
package com.melrelix.wristband.ble.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.melrelix.wristband.ble.bean.WristbandModule;
import com.melrelix.wristband.ble.callback.AwakenController;
import com.melrelix.wristband.ble.callback.LeScanListener;
import com.melrelix.wristband.ble.callback.ScanController;
import com.melrelix.wristband.ble.enums.BluetoothState;
import com.melrelix.wristband.ble.enums.ScanRecordFrameType;
import com.melrelix.wristband.ble.frames.CombinedFrame;
import com.melrelix.wristband.ble.frames.ConfigFrame;
import com.melrelix.wristband.ble.frames.StaticInfoFrame;
import com.melrelix.wristband.ble.interfaces.outside.OnScanWristbandResultListener;
import com.melrelix.wristband.ble.utils.BLETool;
import com.melrelix.wristband.ble.utils.ByteUtils;
import com.melrelix.wristband.ble.utils.CmacHelper;
import com.melrelix.wristband.ble.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

class WristbandScanner implements LeScanListener, ScanController {
   private Context context;
   private volatile OnScanWristbandResultListener scanResultListener;
   /**
    * Index into moduleList by address, so a device seen again updates its module instead of adding
    * a second one.
    */
   private HashMap<String, WristbandModule> modulesByAddress = new HashMap<>();
   private ArrayList<WristbandModule> moduleList = new ArrayList<>();
   private HashMap<String, WristbandScanner.RecordBuffer> pendingRecords = new HashMap<>();
   private Handler handler = new Handler();
   // Reports the collected devices and reschedules itself every second
   private Runnable reportRunnable = new Runnable() {
      @Override
      public void run() {
         if (WristbandScanner.this.scanResultListener != null) {
            // The same list instance is passed on every report, growing as new devices are seen.
            WristbandScanner.this.scanResultListener.onScanWristbandResult(WristbandScanner.this.moduleList);
         }

         WristbandScanner.this.scheduleReport();
      }
   };

   WristbandScanner(Context context, AwakenController awakener) {
      this.context = context;
   }

   private void startScanning(OnScanWristbandResultListener listener) {
      // Each start begins with an empty result set, so modules from an earlier scan are not
      // reported again.
      this.modulesByAddress.clear();
      this.moduleList.clear();
      // A report chain already running is replaced, not doubled.
      this.handler.removeCallbacks(this.reportRunnable);
      // The first report is posted at once, later ones every 1000 ms through scheduleReport.
      this.handler.post(this.reportRunnable);
      this.scanResultListener = listener;
      BleScanner scanner = BleScanner.getInstance(this.context);
      scanner.startScan();
      scanner.setScanListener(this);
   }

   private void scheduleReport() {
      this.handler.postDelayed(this.reportRunnable, 1000L);
   }

   private void dealWithScanRecord(WristbandModule module, byte[] data) {
      // Byte 8 selects the frame type, so records shorter than 9 bytes are ignored.
      if (data.length >= 9) {
         Logger.logInfo("ScanWristband", "dealWithScanRecord " + module.getMacAddress() + " " + data[8] + "  " + Arrays.toString(data));
         ScanRecordFrameType frameType;
         byte[] frameData;
         switch(data[8]) {
         case 0:
            // A static info record needs bytes 0 to 30: 20 payload bytes at 9 to 28 and check
            // bytes at 29 and 30.
            if (data.length < 31) {
               return;
            }

            frameType = ScanRecordFrameType.Static_Info_Frame;
            frameData = this.fillRecordBuffer(module.getMacAddress(), data, frameType, 20, 9);
            if (!this.checkRecordFlags(frameData, data[29], data[30])) {
               return;
            }

            // Uses the frame the module returns for this type, or a new one when it returns null,
            // and hands it back to the module under that type.
            StaticInfoFrame staticInfoFrame = (StaticInfoFrame)module.getMinewFrame(frameType);
            if (staticInfoFrame == null) {
               staticInfoFrame = new StaticInfoFrame();
            }

            staticInfoFrame.dealWithData(frameData);
            module.addFrameType(frameType, staticInfoFrame);
            break;
         // default sits before case 3, but Java matches by label, so type 3 still reaches its
         // branch; any other type is ignored.
         default:
            break;
         case 3:
            frameType = ScanRecordFrameType.Combined_Frame;
            // Example: 5 payload bytes come from 9 to 13 and the check bytes from 14 and 15; the
            // frame is only updated when byte 9 is 32.
            frameData = this.fillRecordBuffer(module.getMacAddress(), data, frameType, 5, 9);
            if (!this.checkRecordFlags(frameData, data[14], data[15])) {
               return;
            }

            if (data[9] == 32) {
               CombinedFrame combinedFrame = (CombinedFrame)module.getMinewFrame(frameType);
               if (combinedFrame == null) {
                  combinedFrame = new CombinedFrame();
               }

               combinedFrame.dealWithData(frameData);
               module.addFrameType(frameType, combinedFrame);
            }
            break;
         // The cast is needed because data[8] is a signed byte: 0xfc as an int is 252, while the
         // byte reads as -4.
         case (byte) 0xfc:
            // With byte 9 equal to 2 the payload is 14 bytes at 11 to 24 with check bytes 25 and
            // 26; otherwise it is 16 bytes at 11 to 26 with check bytes 27 and 28.
            if (data[9] == 2) {
               if (data.length < 27) {
                  return;
               }

               frameType = ScanRecordFrameType.Config_Frame;
               frameData = this.fillRecordBuffer(module.getMacAddress(), data, frameType, 14, 11);
               if (!this.checkRecordFlags(frameData, data[25], data[26])) {
                  return;
               }
            } else {
               if (data.length < 29) {
                  return;
               }

               frameType = ScanRecordFrameType.Config_Frame;
               frameData = this.fillRecordBuffer(module.getMacAddress(), data, frameType, 16, 11);
               if (!this.checkRecordFlags(frameData, data[27], data[28])) {
                  return;
               }
            }

            ConfigFrame configFrame = (ConfigFrame)module.getMinewFrame(frameType);
            if (configFrame == null) {
               configFrame = new ConfigFrame();
            }

            String binaryStr = ByteUtils.intToBinary(data[10]);
            Logger.logInfo("ScanWristband", "dealWithScanRecord storage: " + module.getMacAddress() + " " + data[9] + " " + data[10] + " " + binaryStr);
            // The last two characters of the binary form of byte 10 carry the two flags
            configFrame.setVersionInfo(data[9], binaryStr.substring(30, 31).equals("1"));
            configFrame.setOpenStorage(binaryStr.substring(31).equals("1"));
            configFrame.dealWithData(frameData);
            module.addFrameType(frameType, configFrame);
         }
      }

   }

   // Copies the frame payload into a buffer kept per device and frame type
   private byte[] fillRecordBuffer(String mac, byte[] advData, ScanRecordFrameType frameType, int bufferLen, int offset) {
      // The key joins address and frame type name, so each device keeps one buffer per frame type.
      String key = mac + frameType.name();
      WristbandScanner.RecordBuffer buffer = this.pendingRecords.get(key);
      if (buffer == null) {
         buffer = new WristbandScanner.RecordBuffer(mac, new byte[bufferLen], frameType);
         this.pendingRecords.put(key, buffer);
      }

      byte[] recordData = buffer.getData();
      // The buffer is sized on first use of a key, so the copy length comes from that first call;
      // the returned array is the shared buffer, overwritten by the next record for that device
      // and type.
      System.arraycopy(advData, offset, recordData, 0, recordData.length);
      return recordData;
   }

   // The given bytes must match the leading bytes computed over the payload
   private boolean checkRecordFlags(byte[] data, byte... flags) {
      // Example: with two flags only cmac bytes 0 and 1 are compared; with no flags the loop is
      // skipped and true is returned.
      byte[] cmacResult = CmacHelper.cmac(data);

      for(int i = 0; i < flags.length; ++i) {
         if (cmacResult[i] != flags[i]) {
            return false;
         }
      }

      return true;
   }

   @Override
   public void startScan(OnScanWristbandResultListener listener) {
      this.startScanning(listener);
   }

   @Override
   public void stopScan() {
      this.handler.removeCallbacks(this.reportRunnable);
      // The platform scan is only stopped while Bluetooth is on; the report loop is removed either
      // way.
      if (BLETool.checkBluetooth(this.context).equals(BluetoothState.BLUETOOTH_ON)) {
         BleScanner.getInstance(this.context).stopScan();
      }

   }

   @Override
   public void removeResultCallback() {
      // Pauses reporting only; the platform scan and module collection go on.
      this.handler.removeCallbacks(this.reportRunnable);
   }

   @Override
   public void recoverResultCallback() {
      // Removes any pending report first so resuming never runs two chains; the next report comes
      // after 1000 ms, not at once.
      this.handler.removeCallbacks(this.reportRunnable);
      this.scheduleReport();
   }

   @Override
   public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
      Log.i("ScanWristband", "scan all device is: " + device.getAddress());
      if (ByteUtils.isValidFrame(scanRecord)) {
         Log.i("ScanWristband", "scan wristband device is: " + device.getAddress() + " name: " + device.getName() + " " + scanRecord[7] + " " + scanRecord[8]);
         String macAddress = device.getAddress();
         WristbandModule module;
         if (this.modulesByAddress.containsKey(macAddress)) {
            module = this.modulesByAddress.get(macAddress);
         } else {
            module = new WristbandModule(macAddress, device.getName());
            this.modulesByAddress.put(macAddress, module);
            this.moduleList.add(module);
         }

         // RSSI is updated on every valid advertisement, even when its frame later fails the
         // check.
         module.setRssi(rssi);
         this.dealWithScanRecord(module, scanRecord);
      }

   }

   /**
    * Holds the reusable payload buffer for one device and frame type; equality compares address,
    * frame type and array contents.
    */
   private static class RecordBuffer {
      private String address;
      private byte[] data;
      private ScanRecordFrameType frameType;

      public RecordBuffer(String address, byte[] data, ScanRecordFrameType frameType) {
         this.address = address;
         this.data = data;
         this.frameType = frameType;
      }

      public byte[] getData() {
         return this.data;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         } else if (o != null && WristbandScanner.RecordBuffer.class == o.getClass()) {
            WristbandScanner.RecordBuffer rb = (WristbandScanner.RecordBuffer)o;
            return this.address.equals(rb.address) && Arrays.equals(this.data, rb.data) && this.frameType == rb.frameType;
         } else {
            return false;
         }
      }

      @Override
      public int hashCode() {
         return Objects.hash(this.address, this.frameType) * 31 + Arrays.hashCode(this.data);
      }
   }
}
