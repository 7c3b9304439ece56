/*
 * Holds shared enums and cannot be instantiated; Order has the values ASCENDING and DESCENDING.
 */
package com.torrazo.util;

/**
 * Small enums shared by the data layer.
 */
public final class Enums {
	public enum Order {
		ASCENDING, DESCENDING
	}

	private Enums() {
	}
}
