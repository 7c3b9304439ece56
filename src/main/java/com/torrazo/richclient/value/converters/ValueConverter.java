/*
 * Base converter that holds the storage type each subclass sets in its constructor. By default,
 * values and parsed strings pass through unchanged.
 */
package com.torrazo.richclient.value.converters;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.richclient.datasource.Column;
import com.torrazo.util.storage.StorageAttribute;

public class ValueConverter {

	public StorageAttribute fieldType;

	public Object toDisplayValue(Column column,Object value) {
		return value;
	}

	public Object parseString(Column column, String source) {
	    return source;
	}

	protected String formatValue(Object value,Column column) {
		// A null value stays null instead of becoming padded text.
		return value != null ? TextUtils.padRight( value.toString(), column.getLength(), ' ' ) : null;
	}
}
