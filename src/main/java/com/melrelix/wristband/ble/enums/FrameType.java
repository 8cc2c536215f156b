/*
 * Lets enum frame types of different kinds share one map key type.
 */
package com.melrelix.wristband.ble.enums;

public interface FrameType {

    byte getFrameVersion();

    String getFrameName();
}
