/*
 * Static holder of three doubles and an initialized flag. Every read and write is synchronized on
 * the class, so a value written on one thread is seen by the next reader on any thread.
 */
package com.torrazo.util;

/**
 * The state kept between calls of PackedDecimal.nextRandom: its modulus (the physical width),
 * multiplier (height) and last seed (depth), set once on the first call.
 */
public final class DisplayScale {
	private static boolean initialized;
	private static double physicalWidth;
	private static double physicalHeight;
	private static double physicalDepth;

	private DisplayScale() {
	}

	public static synchronized boolean isInitialized() {
		return initialized;
	}

	/**
	 * The flag is separate from the values: the setters neither check it nor set it, so callers
	 * decide when to mark it.
	 */
	public static synchronized void markInitialized() {
		initialized = true;
	}

	public static synchronized double getPhysicalWidth() {
		return physicalWidth;
	}

	public static synchronized void setPhysicalWidth(double value) {
		physicalWidth = value;
	}

	public static synchronized double getPhysicalHeight() {
		return physicalHeight;
	}

	public static synchronized void setPhysicalHeight(double value) {
		physicalHeight = value;
	}

	public static synchronized double getPhysicalDepth() {
		return physicalDepth;
	}

	public static synchronized void setPhysicalDepth(double value) {
		physicalDepth = value;
	}
}
