/*
 * The operations a field descriptor can mark for the cursor to run on a record.
 */
package com.torrazo.richclient.value.model;

/**
 * Flags of a field descriptor: the operations the cursor runs on the record.<br>
 * CURSOR_LOCK is not kept by itself: it holds whenever UPDATE, DELETE or INSERT is set.
 */
public enum FieldFlag {
	CURSOR_LOCK,
	UPDATE,
	DELETE,
	INSERT,
	DIR_REVERSED,
	KEY_CHECK;
}
