/*
 * Maps the first-record refresh position to its code, which getValue gives back as it was passed
 * to the constructor.
 */
package com.torrazo.common.enums;

/**
 * Where a view refresh puts the data view, by the code of its refresh mode
 * (com.torrazo.util.enums.RefreshMode): the first record.
 */
public enum RecordPosition {
	FIRST_RECORD(2);

	private final int value;

	RecordPosition(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
