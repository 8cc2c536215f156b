/*
 * Lists connection and session states, including password, power-off, reset and firmware upgrade
 * outcomes.
 */
package com.melrelix.wristband.ble.enums;

/**
 * Device connection status.
 */
public enum ConnectionState {
    Connecting,
    Connected,
    Disconnect,
    Inactivated,
    Verify_Password,
    Connect_Complete,
    PasswordError,
    Power_Off,
    Reset_Device,
    Firmware_Upgrade_Successfully
}
