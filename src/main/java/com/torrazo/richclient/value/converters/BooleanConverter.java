/*
 * Converts boolean fields stored as short integers to and from their text forms "1" and "0".
 */
package com.torrazo.richclient.value.converters;

import com.torrazo.richclient.datasource.Column;
import com.torrazo.util.storage.StorageAttribute;

public class BooleanConverter extends ValueConverter implements DisplayConverter {

	public BooleanConverter() {
		fieldType = StorageAttribute.BOOLEAN_INTEGER;
	}

	@Override
	public Object toDisplayValue(Column column,Object value) {
		// The value must be a Short, and its number as text is the display value.
		Short boolValue = new Short(((Short)value).shortValue());
		return boolValue.toString();
	}
	
	@Override
    public Object parseString(Column column,String source) {
        // Only the exact string "1" gives 1; any other text, such as "true" or " 1", gives 0.
        return source.equals("1") ? (short) 1 : (short) 0;
    }
		
    @Override
    public final Object fromDisplayValue(Column column,Object value) {
    	return value;
    }
}
