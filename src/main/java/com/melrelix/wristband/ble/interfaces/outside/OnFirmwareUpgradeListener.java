/*
 * Firmware upgrade callback. It turns the inherited change-result method into an empty deprecated
 * stub, so implementers only supply the progress, success and failure handlers.
 */
package com.melrelix.wristband.ble.interfaces.outside;

public abstract class OnFirmwareUpgradeListener implements OnChangeListener {

    @Override
    @Deprecated
    public void onModifyResult(boolean success) {
    }

    /**
     * 当前升级的进度
     */
    public abstract void updateProgress(int progress);

    /**
     * 标签升级成功
     */
    public abstract void upgradeSuccess();

    /**
     * 标签升级失败
     */
    public abstract void upgradeFailed();

}
