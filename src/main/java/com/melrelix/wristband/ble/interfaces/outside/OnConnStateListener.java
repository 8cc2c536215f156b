/*
 * Callback receiving a device address together with its new connection state.
 */
package com.melrelix.wristband.ble.interfaces.outside;

import com.melrelix.wristband.ble.enums.ConnectionState;

public interface OnConnStateListener {

    void onUpdateConnState(String address, ConnectionState state);
}
