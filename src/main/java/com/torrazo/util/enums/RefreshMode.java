/*
 * Positioning modes with explicit int values and a reverse lookup.
 */
package com.torrazo.util.enums;

/**
 * Where a data view is positioned after it is refreshed. A view refresh's first argument is the
 * code less one (0 current location, 1 first record, 2 the task's locate).
 */
public enum RefreshMode {
	NONE(0), CURRENT_LOCATION(1), FIRST_RECORD(2), USE_TASK_LOCATE(3);

	private final int value;

	RefreshMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * An unknown value gives NONE.
	 */
	public static RefreshMode fromInt(int value) {
		// A linear search over the values, so 3 gives USE_TASK_LOCATE while 4 or -1 fall back to
		// NONE.
		for (RefreshMode mode : values()) {
			if (mode.value == value)
				return mode;
		}
		return NONE;
	}
}
