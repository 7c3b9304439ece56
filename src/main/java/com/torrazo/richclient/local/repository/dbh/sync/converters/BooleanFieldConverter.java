/*
 * Reads the value as a boolean first, so "Y" or any nonzero number is true, then converts that by
 * the target's type.
 */
package com.torrazo.richclient.local.repository.dbh.sync.converters;

import com.torrazo.richclient.datasource.Column;

/**
 * Converts a boolean: to 1 or 0, or to the text "1" or "0".
 */
public class BooleanFieldConverter extends FieldConverter {

	@Override
	protected Object convertValue(Object value, Column originalColumn, Column targetColumn) {
		return byTargetType(toBoolean(value), targetColumn);
	}
}
