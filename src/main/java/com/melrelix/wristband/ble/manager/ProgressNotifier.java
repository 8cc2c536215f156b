/*
 * Reports one step of a firmware transfer to the registered listeners; UpgradeProgressRunnable
 * posts it to the manager's handler with the computed percentage. A successful write status passes
 * the percentage to the upgrade listener. Any other status disconnects the device, reports
 * Disconnect and signals upgradeFailed. Listeners are read from ConnectionRegistry when this runs,
 * not when it is created.
 */
package com.melrelix.wristband.ble.manager;

import android.bluetooth.BluetoothGatt;

import com.melrelix.wristband.ble.enums.ConnectionState;
import com.melrelix.wristband.ble.interfaces.outside.OnConnStateListener;
import com.melrelix.wristband.ble.interfaces.outside.OnFirmwareUpgradeListener;

class ProgressNotifier implements Runnable {

    final UpgradeProgressRunnable upgrade;
    final int progress;

    ProgressNotifier(UpgradeProgressRunnable upgrade, int progress) {
        this.upgrade = upgrade;
        this.progress = progress;
    }

    @Override
    public void run() {
        if (upgrade.status == BluetoothGatt.GATT_SUCCESS) {
            OnFirmwareUpgradeListener firmwareUpgradeListener = ConnectionRegistry.firmwareUpgradeListener;
            if (firmwareUpgradeListener != null) {
                firmwareUpgradeListener.updateProgress(progress);
            }
        } else {
            // The disconnect happens before the listeners are told, so they see the device already
            // removed.
            ConnectionRegistry.disconnectDevice(upgrade.address);
            OnConnStateListener connStateListener = ConnectionRegistry.connStateListener;
            if (connStateListener != null) {
                connStateListener.onUpdateConnState(upgrade.address, ConnectionState.Disconnect);
            }
            OnFirmwareUpgradeListener firmwareUpgradeListener = ConnectionRegistry.firmwareUpgradeListener;
            if (firmwareUpgradeListener != null) {
                firmwareUpgradeListener.upgradeFailed();
            }
        }
    }
}
