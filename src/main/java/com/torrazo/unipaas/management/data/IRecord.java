/*
 * Extends Row with the pending change mode, a flag telling whether computed field values are
 * current, and a way to add a sort key by field and values list.
 */
package com.torrazo.unipaas.management.data;

/**
 * A row that can be changed: it carries the mode of its pending change.
 */
public interface IRecord extends Row {
	RecordMode getMode();

	void setMode(RecordMode mode);

	/** true while the values of the record's computed fields are up to date */
	boolean isComputed();

	/** orders the record also by the given field, using the given values list */
	void addSortKey(int fieldIndex, int dcIndex);
}
