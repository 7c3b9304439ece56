/*
 * Mutable rectangle with value equality and a half-open hit test.
 */
package com.torrazo.unipaas.gui;

/**
 * A mutable rectangle in form units or pixels: left/top corner in x/y, then width and height.
 */
public class Rect2 {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect2() {
        this(0, 0, 0, 0);
    }

    public Rect2(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Copy constructor; other must not be null.
     */
    public Rect2(Rect2 other) {
        this(other.x, other.y, other.width, other.height);
    }

    /**
     * The right and bottom edges are exclusive. For {10,20,30,40}, getRight is 40 and getBottom is
     * 60.
     */
    public int getRight() {
        return x + width;
    }

    public int getBottom() {
        return y + height;
    }

    public void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean contains(int px, int py) {
        // The range is half-open. With x=10 and width=30, px 39 is inside and 40 is not; a zero or
        // negative width or height contains nothing.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Rect2))
            return false;
        Rect2 r = (Rect2) obj;
        return r.x == x && r.y == y && r.width == width && r.height == height;
    }

    @Override
    public int hashCode() {
        // Same 31-multiplier scheme as Point2, folded over all four fields.
        return ((x * 31 + y) * 31 + width) * 31 + height;
    }

    @Override
    public String toString() {
        return "{" + x + "," + y + "," + width + "," + height + "}";
    }
}
