/*
 * Adds a per-device float progress report to the history callback, for reads of the whole history.
 */
package com.melrelix.wristband.ble.interfaces.outside;

public interface OnReadAllHistoryDataListener<T> extends OnReadHistoryDataListener<T> {

    /**
     * 接收标签历史数据进度
     * @param progress 进度
     */
    void receiverDataProgress(String address,float progress);
}
