/*
 * Maps the one-character code of a call to its mode.
 */
package com.torrazo.util.constants;

/**
 * What a call operation calls: 'P' a program, 'T' a sub-task.
 */
public enum CallOperationMode {
	PROGRAM('P'), SUB_TASK('T');

	private final char code;

	CallOperationMode(char code) {
		this.code = code;
	}

	/**
	 * An unknown code gives null.
	 */
	public static CallOperationMode fromChar(char code) {
		// The match is exact and case-sensitive, so 'p' gives null and callers must check for it.
		for (CallOperationMode mode : values()) {
			if (mode.code == code)
				return mode;
		}
		return null;
	}
}
