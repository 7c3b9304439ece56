/*
 * Storage kinds whose numeric code is the constant's position in the list.
 */
package com.torrazo.util.storage;

/**
 * How a field's value is stored in a record or a database column. The code is the order of the
 * constants, 0 being NONE.
 */
public enum StorageAttribute {
	NONE,
	ALPHA_ZSTRING,
	UNICODE_ZSTRING,
	NUMERIC_SIGNED,
	NUMERIC_UNSIGNED,
	NUMERIC_FLOAT,
	NUMERIC_PACKED_DEC,
	NUMERIC_STRING,
	BOOLEAN_INTEGER,
	DATE_INTEGER,
	DATE_STRING,
	TIME_INTEGER,
	TIME_STRING,
	BLOB,
	ANSI_BLOB,
	UNICODE_BLOB,
	BINARY;

	public int getCode() {
		return ordinal();
	}

	/**
	 * An unknown code gives NONE.
	 */
	public static StorageAttribute fromInt(int code) {
		// For example 13 gives BLOB and 16 gives BINARY, while 17 or -1 give NONE. Inserting or
		// reordering constants changes every later code.
		return code >= 0 && code < values().length ? values()[code] : NONE;
	}
}
