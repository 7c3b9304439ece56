/*
 * Reads the value as text, then sends it to a text target trimmed and fitted, or to the
 * target-type conversion otherwise.
 */
package com.torrazo.richclient.local.repository.dbh.sync.converters;

import com.torrazo.richclient.datasource.Column;

/**
 * Converts unicode text: to text of the target's length, to the number it holds, to a boolean
 * ("1", "TRUE" or "Y"), or to its bytes.
 */
public class UnicodeFieldConverter extends FieldConverter {

	@Override
	protected Object convertValue(Object value, Column originalColumn, Column targetColumn) {
		String text = toText(value);
		switch (targetType(targetColumn)) {
		case ALPHA:
		case UNICODE:
			// Trailing whitespace is dropped before fitting, so "ab  " arrives as "ab".
			return fitText(text.replaceAll("\\s+$", ""), targetColumn);
		default:
			return byTargetType(text, targetColumn);
		}
	}
}
