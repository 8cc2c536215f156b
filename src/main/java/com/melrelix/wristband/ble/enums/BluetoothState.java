/*
 * Three states of the local Bluetooth adapter: unsupported, off or on.
 */
package com.melrelix.wristband.ble.enums;

public enum BluetoothState {
    BLE_NOT_SUPPORT,
    BLUETOOTH_OFF,
    BLUETOOTH_ON
}
