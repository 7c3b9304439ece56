/*
 * Maps each change mode to its one-character code. fromCode() falls back to NONE, so an unknown
 * code such as 'X' reads as no change.
 */
package com.torrazo.unipaas.management.data;

/**
 * The change mode of a record, sent to and read from the server as the one-character "mode"
 * attribute.
 */
public enum RecordMode {
	NONE('N'),
	INSERT('I'),
	UPDATE('U'),
	DELETE('D');

	/**
	 * Stored as an int, so getCode() gives the character's numeric value.
	 */
	private final int code;

	RecordMode(char code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Returns NONE for a code that no mode carries.
	 */
	public static RecordMode fromCode(char code) {
		for (RecordMode mode : values()) {
			if (mode.code == code)
				return mode;
		}
		return NONE;
	}
}
