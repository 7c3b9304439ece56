/*
 * Converts signed integer fields through packed decimal, using Short for columns of length two or
 * less and Integer for wider ones.
 */
package com.torrazo.richclient.value.converters;

import com.torrazo.richclient.datasource.Column;
import com.torrazo.unipaas.management.data.PackedDecimal;
import com.torrazo.util.storage.StorageAttribute;

public class NumericSignedConverter extends ValueConverter implements DisplayConverter {

	public NumericSignedConverter() {
		fieldType = StorageAttribute.NUMERIC_SIGNED;
	}

	@Override
	public Object toDisplayValue(Column column,Object value) {
        PackedDecimal numericValue = new PackedDecimal();
        if (column.getLength() <= 2) {
            // A column of length two or less must hold a Short here and a wider one an Integer, or
            // the cast fails.
            numericValue.setInt((Short) value);
        } else {
            numericValue.setInt((Integer) value);
        }
        return numericValue.toHex();
	}
	
    @Override
    public Object parseString(Column column,String source) {
        return fromDisplayValue(column, new PackedDecimal(source));
    }
    
	@Override
	public final Object fromDisplayValue(Column column,Object value) {
        int intVal = ((PackedDecimal) value).intPart();
        if (column.getLength() <= 2) {
            // Short columns are capped at Short.MAX_VALUE, so a parsed 40000 is returned as 32767.
            if (intVal > Short.MAX_VALUE)
                intVal = Short.MAX_VALUE;
            return (short)intVal;
        }
        return intVal;
	}

}
