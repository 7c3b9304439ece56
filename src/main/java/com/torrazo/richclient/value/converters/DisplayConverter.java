package com.torrazo.richclient.value.converters;

import com.torrazo.richclient.datasource.Column;

/**
 * Converts a column's stored value to the value shown to the runtime and back.
 */
public interface DisplayConverter {

	/**
	 * @return the runtime (display) value of the stored value
	 */
	Object toDisplayValue(Column column, Object value);

	/**
	 * @return the stored value of the runtime (display) value
	 */
	Object fromDisplayValue(Column column, Object value);

	/**
	 * @return the stored value of a value given as text
	 */
	Object parseString(Column column, String source);
}
