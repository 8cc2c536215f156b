/*
 * Abstract base for parsed frames. Each subclass passes its FrameType to the constructor, which
 * caches the type's frame version, and then fills its own fields in dealWithData. equals calls two
 * frames equal when they have the same runtime class and the same frameType, whatever data each
 * has parsed.
 */
package com.melrelix.wristband.ble.frames;

import com.melrelix.wristband.ble.enums.FrameType;

public abstract class MinewFrame {
    protected FrameType frameType;
    protected byte frameVersion;

    public MinewFrame(FrameType type) {
        this.frameType = type;
        this.frameVersion = type.getFrameVersion();
    }

    /**
     * Returns the type's frame version widened to int, the same number that getFrameVersion
     * returns from the cached field, not a separate type code.
     */
    public int getFrameType() {
        return frameType.getFrameVersion();
    }

    public String getFrameName() {
        return this.frameType.getFrameName();
    }

    public byte getFrameVersion() {
        return frameVersion;
    }

    public abstract void dealWithData(byte[] data);

    public abstract boolean isSameFrame(MinewFrame frame);

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MinewFrame other = (MinewFrame) obj;
        if (frameType != other.frameType)
            return false;
        return true;
    }
}
