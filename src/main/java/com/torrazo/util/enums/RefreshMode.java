package com.torrazo.util.enums;

/**
 * Where a data view is positioned after it is refreshed.
 */
public enum RefreshMode {
	NONE(0), CURRENT_LOCATION(1), USE_TASK_LOCATE(2);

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
		for (RefreshMode mode : values()) {
			if (mode.value == value)
				return mode;
		}
		return NONE;
	}
}
