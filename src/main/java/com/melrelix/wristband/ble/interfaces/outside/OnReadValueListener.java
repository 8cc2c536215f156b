/*
 * Generic callback that delivers one value of type T read from a device.
 */
package com.melrelix.wristband.ble.interfaces.outside;

/**
 * 功能：监听读取数据回调
 */
public interface OnReadValueListener<T> {

    void onReadValue(T value);
}
