package com.torrazo.util.enums;

/**
 * Where a locate starts: at the current location or at the first record.
 */
public enum LocateMode {
	CURRENT_LOCATION,
	FIRST_RECORD
}
