package com.melrelix.wristband.ble.bean;

import com.melrelix.wristband.ble.enums.ConnectionState;
import com.melrelix.wristband.ble.enums.FrameType;
import com.melrelix.wristband.ble.enums.ScanRecordFrameType;
import com.melrelix.wristband.ble.frames.CombinedFrame;
import com.melrelix.wristband.ble.frames.ConfigFrame;
import com.melrelix.wristband.ble.frames.MinewFrame;
import com.melrelix.wristband.ble.frames.StaticInfoFrame;

import java.util.HashMap;
import java.util.Objects;

/**
 * Scanned state of one device. The latest frame of each type is cached in a map, and most getters
 * read from that frame or return a sentinel when it has not been seen.
 */
public class WristbandModule {

    protected String macAddress;

    protected String name;

    protected int rssi;

    protected ConnectionState mConnectionState;

    /**
     * Holds at most one frame per type. Adding a frame of a type already present replaces the
     * earlier one.
     */
    protected HashMap<FrameType, MinewFrame> mMinewFrameMap;

    /**
     * Starts with no frames and a null connection state, so isAwakened is false and the frame
     * getters return their defaults until frames arrive.
     */
    public WristbandModule(String macAddress, String name) {
        this.macAddress = macAddress;
        this.name = name;
        mMinewFrameMap = new HashMap<>();
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    public void setConnectionState(ConnectionState state) {
        mConnectionState = state;
    }

    public MinewFrame getMinewFrame(FrameType frameType) {
        return mMinewFrameMap.get(frameType);
    }

    public void addFrameType(FrameType frameType, MinewFrame frame) {
        mMinewFrameMap.put(frameType, frame);
    }

    /**
     * Both the config and static info frames must be present. The size check alone is not enough,
     * because any two other frame types also reach it.
     */
    public final boolean isAwakened() {
        return mMinewFrameMap.size() >= 2
                && getMinewFrame(ScanRecordFrameType.Config_Frame) != null
                && getMinewFrame(ScanRecordFrameType.Static_Info_Frame) != null;
    }

    /**
     * How many history records are stored in the current device ?
     *
     * @return total record, or -1 if no config frame is known.
     */
    public int getTotalRecord() {
        // The cast assumes the config slot only ever holds a ConfigFrame. Any other frame stored
        // under that key throws ClassCastException here and in the getters below.
        ConfigFrame configFrame = (ConfigFrame) getMinewFrame(ScanRecordFrameType.Config_Frame);
        if (configFrame == null) {
            return -1;
        }
        return configFrame.getRecordNum();
    }

    /**
     * How many temperature history records are stored in the current device ?
     *
     * @return total temperature record, or -1 if no config frame is known.
     */
    public int getTotalTemperatureRecord() {
        ConfigFrame configFrame = (ConfigFrame) getMinewFrame(ScanRecordFrameType.Config_Frame);
        if (configFrame == null) {
            return -1;
        }
        return configFrame.getTemperatureRecordNum();
    }

    /**
     * @return the temperature of the current device, or -10000 if no combined frame is known.
     */
    public float getTemperature() {
        CombinedFrame combinedFrame =
                (CombinedFrame) getMinewFrame(ScanRecordFrameType.Combined_Frame);
        if (combinedFrame == null) {
            // Callers must test for this sentinel before treating the value as a real temperature.
            return -10000;
        }
        return combinedFrame.getTemperature();
    }

    /**
     * Whether the current device has a temperature sensor or not.
     *
     * @return {@code true} if the device has a temperature sensor,{@code false} otherwise.
     */
    public boolean hasTemperatureSensor() {
        ConfigFrame configFrame = (ConfigFrame) getMinewFrame(ScanRecordFrameType.Config_Frame);
        if (configFrame == null) {
            return false;
        }
        // The sensor flag is only honoured for firmware version code 3.
        return configFrame.getVersionCode() == 3 && configFrame.hasTemperatureSensor();
    }

    /**
     * Firmware version code of the current device, or -1 if no config frame is known.
     */
    public int getFirmwareVersionCode() {
        ConfigFrame configFrame = (ConfigFrame) getMinewFrame(ScanRecordFrameType.Config_Frame);
        if (configFrame == null) {
            return -1;
        }
        return configFrame.getVersionCode();
    }

    /**
     * Get firmware version.
     *
     * @return The firmware version of Device or "Unknown".
     */
    public String getFirmwareVersion() {
        StaticInfoFrame staticInfoFrame =
                (StaticInfoFrame) getMinewFrame(ScanRecordFrameType.Static_Info_Frame);
        if (staticInfoFrame == null) {
            return "Unknown";
        }
        return staticInfoFrame.getFirmwareVersion();
    }

    /**
     * @return power of current device, or -1 if no static info frame is known.
     */
    public int getPower() {
        StaticInfoFrame staticInfoFrame =
                (StaticInfoFrame) getMinewFrame(ScanRecordFrameType.Static_Info_Frame);
        if (staticInfoFrame == null) {
            return -1;
        }
        return staticInfoFrame.getPower();
    }

    /**
     * @return the storage state of current device
     */
    public boolean isOpenStorage() {
        ConfigFrame configFrame = (ConfigFrame) getMinewFrame(ScanRecordFrameType.Config_Frame);
        if (configFrame == null) {
            return false;
        }
        return configFrame.isOpenStorage();
    }

    /**
     * Equality includes RSSI, connection state and the frame map, so the same device stops
     * matching after any of these change. Because hashCode changes too, do not mutate an instance
     * while it sits in a hash set or serves as a map key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WristbandModule module = (WristbandModule) o;
        return rssi == module.rssi &&
                Objects.equals(macAddress, module.macAddress) &&
                Objects.equals(mMinewFrameMap, module.mMinewFrameMap) &&
                Objects.equals(name, module.name) &&
                mConnectionState == module.mConnectionState;
    }

    @Override
    public int hashCode() {
        return Objects.hash(macAddress, mMinewFrameMap, name, mConnectionState, rssi);
    }
}
