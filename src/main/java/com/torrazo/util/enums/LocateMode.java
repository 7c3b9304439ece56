/*
 * Three plain constants with no codes or lookup methods.
 */
package com.torrazo.util.enums;

/**
 * Where a locate starts: where the task's locate puts it, at the current location or at the
 * first record.
 */
public enum LocateMode {
	USE_TASK_LOCATE,
	CURRENT_LOCATION,
	FIRST_RECORD
}
