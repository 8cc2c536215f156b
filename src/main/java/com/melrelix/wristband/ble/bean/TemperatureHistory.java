/*
 * A history record that adds one temperature reading to the MAC address and timestamp kept by its
 * base class.
 */
package com.melrelix.wristband.ble.bean;

public class TemperatureHistory extends BaseHistoryBean {

    private float temperature;

    public TemperatureHistory(String macAddress, long time, float temperature) {
        super(macAddress, time);
        this.temperature = temperature;
    }

    public float getTemperature() {
        return temperature;
    }
}
