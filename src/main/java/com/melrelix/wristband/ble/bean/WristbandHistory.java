/*
 * A history record carrying a signal strength reading, with value equality, hashing and a readable
 * string built over the same three fields: MAC address, time and rssi.
 */
package com.melrelix.wristband.ble.bean;

import java.util.Objects;

public class WristbandHistory extends BaseHistoryBean {

    private float rssi;

    public WristbandHistory(String macAddress, long time, float rssi) {
        super(macAddress, time);
        this.rssi = rssi;
    }

    public float getRssi() {
        return rssi;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test means a subclass instance is never equal to a plain WristbandHistory,
        // even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        WristbandHistory that = (WristbandHistory) o;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        return time == that.time &&
                Float.compare(that.rssi, rssi) == 0 &&
                Objects.equals(macAddress, that.macAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(macAddress, time, rssi);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("WristbandHistory{");
        sb.append("macAddress='").append(macAddress).append('\'');
        sb.append(", time=").append(time);
        sb.append(", rssi=").append(rssi);
        sb.append('}');
        return sb.toString();
    }
}
