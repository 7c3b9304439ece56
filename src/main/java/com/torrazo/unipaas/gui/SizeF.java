/*
 * Float width and height pair. The double constructor narrows to float, so precision beyond float
 * is dropped.
 */
package com.torrazo.unipaas.gui;

/**
 * A mutable width/height pair in fractional units (pixels per dialog unit, font metrics).
 */
public class SizeF {
    public float width;
    public float height;

    public SizeF() {
        this(0.0, 0.0);
    }

    public SizeF(double width, double height) {
        this.width = (float) width;
        this.height = (float) height;
    }

    /**
     * Empty only when both values are exactly 0; a size of 0 by 5 is not empty.
     */
    public boolean isEmpty() {
        return width == 0.0f && height == 0.0f;
    }

    @Override
    public String toString() {
        return "{" + width + "," + height + "}";
    }
}
