/*
 * Reports whether the device supports Bluetooth Low Energy and whether its adapter is on.
 * checkBluetooth separates three cases: no BLE support, adapter off and adapter on.
 * isBluetoothTurnOn gives true only in the adapter-on case.
 */
package com.melrelix.wristband.ble.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.melrelix.wristband.ble.enums.BluetoothState;

/**
 * 蓝牙状态检测
 */
public class BLETool {

    /**
     * 检测当前蓝牙状态
     * @param context context
     */
    public static BluetoothState checkBluetooth(Context context) {
        // The feature check comes first, so the adapter is queried only on hardware that reports
        // BLE support.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return BluetoothState.BLE_NOT_SUPPORT;

        // Gets the Bluetooth adapter
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks whether Bluetooth is enabled.
        if (!bluetoothAdapter.isEnabled())
            return BluetoothState.BLUETOOTH_OFF;
        else
            return BluetoothState.BLUETOOTH_ON;
    }

    /**
     * 蓝牙是否打开
     * @param context
     */
    public static boolean isBluetoothTurnOn(Context context){
        // Makes the same two checks as checkBluetooth, but collapses both the no-BLE case and the
        // adapter-off case to false.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            //设备不支持
            return false;
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            // 蓝牙没有打开,直接return
            if (!bluetoothAdapter.isEnabled()){
                //bluetooth turn off
                return false;
            }else {
                //bluetooth turn on
                return true;
            }
        }
    }

}
