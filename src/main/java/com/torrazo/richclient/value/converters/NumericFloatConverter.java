/*
 * Converts floating-point fields. For display, a Double or Float goes out as packed-decimal hex
 * when it is a whole number, and otherwise as text shaped by the column picture. Input is parsed
 * into a PackedDecimal and returned as a double.
 */
package com.torrazo.richclient.value.converters;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.datasource.Column;
import com.torrazo.unipaas.management.data.PackedDecimal;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.util.DataTypes;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.storage.StorageAttribute;

import java.util.Locale;

public class NumericFloatConverter extends ValueConverter implements DisplayConverter {

	public NumericFloatConverter() {
		fieldType = StorageAttribute.NUMERIC_FLOAT;
	}

	@Override
	public Object toDisplayValue(Column column,Object value) {
        double doubleVal;
        String stringVal;
        char decimalSeparator = ClientContext.getInstance().getSettings().getDecimalSeparator();
        if (value instanceof Double)
            doubleVal = (double) value;
        else if (value instanceof Float)
            doubleVal = (float) value;
        else {
            // Any other type fails the assertion. The value then counts as 0, which fails the
            // whole-number test below.
            GeneralUtils.assertTrue(false);
            doubleVal = 0;
        }

        int intVal = (int) doubleVal;
        // Only whole numbers from 1 to 999999999 in magnitude take the hex path. For example, 42.0
        // becomes a PackedDecimal of 42, while 0.0 and 42.5 are formatted as text.
        if (intVal == doubleVal
                && ((intVal > 0 && intVal <= 999999999) || (intVal < 0 && intVal >= -999999999))) {
            PackedDecimal numericValue = new PackedDecimal();
            numericValue.setInt(intVal);
            return numericValue.toHex();
        }
        /* Convert the value to a String */

        stringVal = String.format(Locale.US, "%f", value);
        // The US locale always writes '.', so it is swapped for the client's decimal separator
        // before the picture is applied; with a comma separator, "3.250000" becomes "3,250000".
        if (decimalSeparator != '.' && stringVal.contains(".")) {
            stringVal = stringVal.replace('.', decimalSeparator);
        }
        return FieldFormatter.getInstance().formatNumberText(stringVal, new Picture(column.getPicture(), DataTypes.FieldType.NUMERIC, 0),
                0);
	}
	
	@Override
    public Object parseString(Column column,String source) {
	    // The source text is parsed into a PackedDecimal first and then returned as a double.
	    return fromDisplayValue(column, new PackedDecimal(source));
    }
	
	@Override
	public final Object fromDisplayValue(Column column,Object value) {
	    return ((PackedDecimal) value).doubleValue();
	}
}
