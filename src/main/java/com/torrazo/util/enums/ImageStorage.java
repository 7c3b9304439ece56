/*
 * One constant carrying an explicit int value, read through getValue rather than through the
 * ordinal.
 */
package com.torrazo.util.enums;

/**
 * Where a control's image file is kept: SERVER (1) is a path that the server resolves.
 */
public enum ImageStorage {
	SERVER(1);

	private final int value;

	ImageStorage(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
