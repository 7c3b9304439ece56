/*
 * Insert positions with their one-letter codes; fromValue reads only 'B' as BEFORE and any other
 * char, even 'x', as AFTER.
 */
package com.torrazo.richclient.data.locate;

/**
 * Where new records are put relative to the current one: before ('B') or after ('A').
 */
public enum InsertPosition {
	BEFORE('B'),
	AFTER('A');

	private final char value;

	InsertPosition(char value) {
		this.value = value;
	}

	public char getValue() {
		return value;
	}

	public static InsertPosition fromValue(char value) {
		return value == 'B' ? BEFORE : AFTER;
	}
}
