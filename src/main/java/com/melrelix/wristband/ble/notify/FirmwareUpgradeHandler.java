/*
 * Handles the notification that ends a firmware upgrade: the body after the 12-byte header is
 * decrypted and its last byte taken as the result code. On the main thread the device is then
 * disconnected and the listeners are told of success, with Firmware_Upgrade_Successfully, progress
 * 100 and upgradeSuccess, or of failure, with Disconnect and upgradeFailed.
 */
package com.melrelix.wristband.ble.notify;

import static com.melrelix.wristband.ble.manager.ConnectionRegistry.connStateListener;
import static com.melrelix.wristband.ble.manager.ConnectionRegistry.disconnectDevice;
import static com.melrelix.wristband.ble.manager.ConnectionRegistry.firmwareUpgradeListener;

import android.util.Log;

import com.melrelix.wristband.ble.enums.ConnectionState;
import com.melrelix.wristband.ble.utils.AesCipher;
import com.melrelix.wristband.ble.utils.Logger;

import java.util.Arrays;

public class FirmwareUpgradeHandler extends NotifyHandler {
    @Override
    void handleData(String address, byte[] rawData) {
        byte[] realData = new byte[rawData.length - 12];
        System.arraycopy(rawData, 12, realData, 0, realData.length);
        byte[] decryptRealData = AesCipher.getInstance().decrypt(realData);
        Logger.logInfo("ConnWristbandManager", "onCharacterChanged 固件升级，完成后mdu数据：" + Arrays.toString(decryptRealData));
        // Zero means success and any other value failure; kept final for the posted task.
        final byte resultCode = decryptRealData[decryptRealData.length - 1];

        Logger.logInfo("ConnWristbandManager", Thread.currentThread().getName() + " upgrade complete!");
        Log.e("ConnWristbandManager", address + " upgrade " + (resultCode == 0 ? "successfully!" : "failed!"));
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Disconnection happens on both outcomes, before any listener is called.
                disconnectDevice(address);
                if (resultCode == 0) {
                    // Listeners are read from the registry when the task runs, not when the packet
                    // arrives, and each call has its own null check.
                    if (connStateListener != null) {
                        connStateListener.onUpdateConnState(address, ConnectionState.Firmware_Upgrade_Successfully);
                    }

                    if (firmwareUpgradeListener != null) {
                        firmwareUpgradeListener.updateProgress(100);
                    }

                    if (firmwareUpgradeListener != null) {
                        firmwareUpgradeListener.upgradeSuccess();
                    }
                } else {
                    if (connStateListener != null) {
                        connStateListener.onUpdateConnState(address, ConnectionState.Disconnect);
                    }

                    if (firmwareUpgradeListener != null) {
                        firmwareUpgradeListener.upgradeFailed();
                    }
                }
            }
        });
    }
}
