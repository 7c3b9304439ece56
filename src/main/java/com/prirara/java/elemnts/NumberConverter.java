/*
 * Widens an int to a long as an unsigned value, e.g. -1 gives 4294967295.
 */
package com.prirara.java.elemnts;

/**
 * Number conversions.
 */
public final class NumberConverter {
	private NumberConverter() {
	}

	/**
	 * The int taken as an unsigned 32-bit value.
	 */
	public static long toLong(int value) {
		return value & 0xFFFFFFFFL;
	}
}
