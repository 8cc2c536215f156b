/*
 * Holds the two values every history record shares, the device MAC address and a timestamp, both
 * set only through the constructor.
 */
package com.melrelix.wristband.ble.bean;

public class BaseHistoryBean {

    protected String macAddress;

    protected long time;

    public BaseHistoryBean(String macAddress, long time) {
        this.macAddress = macAddress;
        this.time = time;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public long getTime() {
        return time;
    }
}
