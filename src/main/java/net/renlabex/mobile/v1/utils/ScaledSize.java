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

    /**
     * The value is the width the image box takes on screen.
     */
    public int getWidth() {
        return value;
    }

    public int getFullWidth() {
        return getWidth();
    }

    /**
     * Height of the box that waits for an image: a 16:9 box at this width, so 1080 gives 607.
     */
    public int getPlaceholderSize() {
        return value * 9 / 16;
    }

    public int getHeight() {
        return getPlaceholderSize();
    }

    public void setValue(int value) {
        this.value = value;
    }
}
