package net.renlabex.mobile.v1.utils;

import java.io.Serializable;

public class ScaledSize implements Serializable {
    private int value;

    public ScaledSize(int value) {
        setValue(value);
    }

    public int getValue() {
        return value;
    }

    /**
     * For example, value 20 gives large 30, xlarge 50 and small 18. Results are truncated toward
     * zero.
     */
    public int getLargeSize() {
        return (int) (value * 1.5F);
    }

    public int getXLargeSize() {
        return (int) (value * 2.5F);
    }

    public int getSmallSize() {
        return (int) (value * 0.9F);
    }

    public void setValue(int value) {
        this.value = value;
    }
}
