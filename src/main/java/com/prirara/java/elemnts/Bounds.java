/*
 * Holds a rectangle as public left, top, width and height, so writing a field and calling its
 * setter do the same; right and bottom are worked out, and toRect turns the rectangle into an
 * Android Rect.
 */
package com.prirara.java.elemnts;

import android.graphics.Rect;

/**
 * A rectangle given by its left-top point, width and height.
 */
public class Bounds {
	public int x;
	public int y;
	public int width;
	public int height;

	public Bounds() {
		this(0, 0, 0, 0);
	}

	public Bounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public Bounds(Rect rect) {
		// A Rect is copied by its left, top, width and height, so later changes to the Rect do not
		// reach these bounds.
		this(rect.left, rect.top, rect.width(), rect.height());
	}

	public Bounds(Bounds other) {
		this(other.x, other.y, other.width, other.height);
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getRight() {
		return x + width;
	}

	public int getBottom() {
		return y + height;
	}

	public void offset(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public Rect toRect() {
		// Width and height become right and bottom, e.g. (2,3,10,5) gives Rect(2,3,12,8).
		return new Rect(x, y, x + width, y + height);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Bounds))
			return false;
		Bounds b = (Bounds) obj;
		return b.x == x && b.y == y && b.width == width && b.height == height;
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, e.g. (1,2,3,4) gives ((1*31+2)*31+3)*31+4 = 31810.
		return ((x * 31 + y) * 31 + width) * 31 + height;
	}

	@Override
	public String toString() {
		return "{X=" + x + ",Y=" + y + ",Width=" + width + ",Height=" + height + "}";
	}
}
