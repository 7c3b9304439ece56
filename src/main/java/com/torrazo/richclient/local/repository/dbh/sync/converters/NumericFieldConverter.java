/*
 * Reads the value as a number, then lets the shared target-type conversion shape it for the target
 * column.
 */
package com.torrazo.richclient.local.repository.dbh.sync.converters;

import com.torrazo.richclient.datasource.Column;

/**
 * Converts a number: rounded to the target's decimals, to its text, or to a boolean (not zero).
 */
public class NumericFieldConverter extends FieldConverter {

	@Override
	protected Object convertValue(Object value, Column originalColumn, Column targetColumn) {
		return byTargetType(toNumber(value), targetColumn);
	}
}
