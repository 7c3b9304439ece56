/*
 * Converts Unicode string fields: display pads the value with spaces to the column length, and a
 * display value is returned as is.
 */
package com.torrazo.richclient.value.converters;

import com.torrazo.richclient.datasource.Column;
import com.torrazo.util.storage.StorageAttribute;

public class UnicodeConverter extends ValueConverter implements DisplayConverter {

	public UnicodeConverter() {
		fieldType = StorageAttribute.UNICODE_ZSTRING;
	}

	@Override
	public Object toDisplayValue(Column column,Object value) {
		return formatValue(value,column);
	}

	@Override
	public final Object fromDisplayValue(Column column,Object value) {
		return value;
	}

}
