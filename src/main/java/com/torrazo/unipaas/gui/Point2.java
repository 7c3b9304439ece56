/*
 * Plain mutable pair with value equality; hashCode is x*31+y, so {2,5} hashes to 67.
 */
package com.torrazo.unipaas.gui;

/**
 * A mutable pair of ints: a point, or a selection range (x = start, y = end).
 */
public class Point2 {
    /**
     * The fields are public and mutable, so a Point2 used as a hash key must not change while it
     * is stored.
     */
    public int x;
    public int y;

    public Point2() {
        this(0, 0);
    }

    public Point2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Point2))
            return false;
        Point2 p = (Point2) obj;
        return p.x == x && p.y == y;
    }

    @Override
    public int hashCode() {
        return x * 31 + y;
    }

    @Override
    public String toString() {
        return "{" + x + "," + y + "}";
    }
}
