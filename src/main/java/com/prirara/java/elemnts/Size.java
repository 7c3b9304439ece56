/*
 * Keeps a width and a height and whether either was ever set; the two-value constructor and both
 * setters mark the size initialized, and the empty constructor does not.
 */
package com.prirara.java.elemnts;

/**
 * A mutable width and height. A size made with no values is not initialized until one is set.
 */
public class Size {
	private int width;
	private int height;
	private boolean initialized;

	public Size() {
	}

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
		this.initialized = true;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
		this.initialized = true;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
		this.initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * A null size always differs; equality compares only width and height, so new Size() equals
	 * new Size(0, 0) though only the second is initialized.
	 */
	public boolean differsFrom(Size other) {
		return other == null || other.width != width || other.height != height;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Size && !differsFrom((Size) obj);
	}

	@Override
	public int hashCode() {
		return width * 31 + height;
	}

	@Override
	public String toString() {
		return "{Width=" + width + ", Height=" + height + "}";
	}
}
