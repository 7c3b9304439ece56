/*
 * Converts fixed-length alphanumeric fields: for display the value is padded with spaces to the
 * column length, and a display value comes back unchanged.
 */
package com.torrazo.richclient.value.converters;

import com.torrazo.richclient.datasource.Column;
import com.torrazo.util.storage.StorageAttribute;

public class AlphaConverter extends ValueConverter implements DisplayConverter {

    public AlphaConverter() {
        fieldType = StorageAttribute.ALPHA_ZSTRING;
    }
    
    @Override
    public Object toDisplayValue(Column column, Object value) {
        return formatValue(value, column);
    }

    @Override
    public final Object fromDisplayValue(Column column, Object value) {
        return value;
    }
}
