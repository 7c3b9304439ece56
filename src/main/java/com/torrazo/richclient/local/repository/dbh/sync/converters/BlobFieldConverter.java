/*
 * Keeps bytes for a blob target, encoding other values as UTF-8 text; any other target takes the
 * common conversion by type.
 */
package com.torrazo.richclient.local.repository.dbh.sync.converters;

import com.torrazo.richclient.datasource.Column;
import com.torrazo.util.DataTypes;

/**
 * Converts a blob: kept as bytes for a blob target, read as text for a text target.
 */
public class BlobFieldConverter extends FieldConverter {

	@Override
	protected Object convertValue(Object value, Column originalColumn, Column targetColumn) {
		DataTypes.FieldType type = targetType(targetColumn);
		if (type == DataTypes.FieldType.BLOB || type == DataTypes.FieldType.BLOB_VECTOR)
			return value instanceof byte[] ? value : toText(value).getBytes(TEXT_CHARSET);
		// Text targets get the bytes decoded as UTF-8 and cut to length; number targets get zero
		// unless that text is a number.
		return byTargetType(value, targetColumn);
	}
}
