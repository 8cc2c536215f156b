/*
 * Callback receiving the list of wristband modules collected by a scan.
 */
package com.melrelix.wristband.ble.interfaces.outside;

import com.melrelix.wristband.ble.bean.WristbandModule;

import java.util.ArrayList;

public interface OnScanWristbandResultListener {

    void onScanWristbandResult(ArrayList<WristbandModule> deviceList);
}
