/*
 * Callback reporting whether a configuration change sent to a wristband succeeded.
 */
package com.melrelix.wristband.ble.interfaces.outside;

public interface OnChangeListener {

    /**
     * 用于实现监测手环中配置属性的修改是否成功
     */
    void onModifyResult(boolean success);
}
