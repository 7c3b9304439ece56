/*
 * Passes a date through unchanged when its storage matches a date target, and otherwise hands it
 * to the common conversion, stripping stored text for non-text targets.
 */
package com.torrazo.richclient.local.repository.dbh.sync.converters;

import com.torrazo.richclient.datasource.Column;
import com.torrazo.util.DataTypes;

/**
 * Converts a date: kept as it is stored when the target is a date with the same storage,
 * otherwise as the number or text it is stored as.
 */
public class DateFieldConverter extends FieldConverter {

	@Override
	protected Object convertValue(Object value, Column originalColumn, Column targetColumn) {
		if (targetType(targetColumn) == DataTypes.FieldType.DATE && originalColumn.getStorage() == targetColumn.getStorage())
			return value;
		// Every character but digits, '.' and '-' is removed before parsing, so "12:30" becomes
		// "1230".
		if (value instanceof String && targetType(targetColumn) != DataTypes.FieldType.ALPHA
				&& targetType(targetColumn) != DataTypes.FieldType.UNICODE && targetType(targetColumn) != DataTypes.FieldType.BOOLEAN)
			return byTargetType(((String) value).replaceAll("[^0-9.-]", ""), targetColumn);
		return byTargetType(value, targetColumn);
	}
}
