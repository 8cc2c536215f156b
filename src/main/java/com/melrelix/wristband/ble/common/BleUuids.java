/*
 * Holds three fixed UUIDs, a service, a write characteristic and a client configuration entry,
 * each parsed once when the class loads.
 */
package com.melrelix.wristband.ble.common;

import java.util.UUID;

public class BleUuids {
    public static final UUID SERVICE_UUID = UUID.fromString("7f280001-8204-f393-e0a9-e50e24dcca9e");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("7f280003-8204-f393-e0a9-e50e24dcca9e");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
