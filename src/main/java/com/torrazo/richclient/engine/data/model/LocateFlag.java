package com.torrazo.richclient.engine.data.model;

/**
 * Flags of a locate request on a cursor.
 */
public enum LocateFlag {
	/** search backwards from the start key */
	DIR_REVERSED,
	/** the start key itself is skipped */
	SKIP_START,
	/** stop at the first record that does not match */
	STOP_ON_MISMATCH;
}
