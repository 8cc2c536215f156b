package com.melrelix.wristband.ble.callback;

/**
 * Device Awaken controller.
 */
public interface AwakenController {

    /**
     * Whether the current device supports Bluetooth advertising wake-up.
     *
     * @return {@code true} if the device support Bluetooth advertising wake up,{@code false} otherwise.
     */
    boolean isSupportAdvertisement();

    /**
     * Whether the current device is awakened or not.
     *
     * @return {@code true} if the device has been awakened,{@code false} otherwise.
     */
    boolean isAwakened();

    /**
     * Start waking up devices.
     *
     * @param password the wake-up password
     */
    void startAwaken(String password);

    /**
     * Stop waking up devices.
     */
    void stopAwaken();

    /**
     * Set the length of time the device stays awake.
     *
     * @param awakenTime the awake duration
     */
    void setAwakenTime(long awakenTime);

    /**
     * Get the length of time the current device stays awake.
     *
     * @return the awake duration
     */
    long getAwakenTime();
}
