/*
 * Callback receiving a device address and the full list of history records read.
 */
package com.melrelix.wristband.ble.interfaces.outside;

import java.util.ArrayList;

public interface OnReadHistoryDataListener<T> {

    void receiverDataCompletely(String address,ArrayList<T> list);
}
