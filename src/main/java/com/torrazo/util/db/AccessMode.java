/*
 * Maps the one-character access code of a data source to read or write.
 */
package com.torrazo.util.db;

/**
 * How a data source is opened: 'R' read, 'W' write.
 */
public enum AccessMode {
	READ('R'), WRITE('W');

	private final char code;

	AccessMode(char code) {
		this.code = code;
	}

	public char getCode() {
		return code;
	}

	/**
	 * Any code but 'W' (in either case) opens for reading.
	 */
	public static AccessMode fromChar(char code) {
		// So 'w' and 'W' give WRITE, while 'r', 'R' or any other character give READ.
		return Character.toUpperCase(code) == WRITE.code ? WRITE : READ;
	}
}
