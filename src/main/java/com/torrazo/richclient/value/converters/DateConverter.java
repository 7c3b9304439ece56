/*
 * Converts date fields between packed-decimal input and date strings whose width follows the
 * column: eight characters with the century, six without. Parsing wraps the source in a
 * PackedDecimal and then takes the same path as display input.
 */
package com.torrazo.richclient.value.converters;

import com.torrazo.richclient.datasource.Column;
import com.torrazo.unipaas.management.data.PackedDecimal;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.util.DataTypes;
import com.torrazo.util.storage.StorageAttribute;

public class DateConverter extends ValueConverter implements DisplayConverter {

	public DateConverter() {
		fieldType = StorageAttribute.DATE_STRING;
	}

	@Override
	public Object toDisplayValue(Column column,Object value) {
        String source = (String) value;
        // An eight-character source is read as YYYYMMDD, and a source of any other length is read
        // as YYMMDD.
        String picture = source.length() == 8 ? "YYYYMMDD" : "YYMMDD";

        return FieldFormatter.getInstance().normalizeText(source, new Picture(picture, DataTypes.FieldType.DATE, 0), 0);
	}
	
	@Override
	public Object parseString(Column column,String source) {
		return fromDisplayValue(column, new PackedDecimal(source));
	}
	
	@Override
	public final Object fromDisplayValue(Column column,Object value) {
        // The date is always formatted with the full YYYYMMDD picture first and only then cut to
        // fit the column.
        String dateStr = FieldFormatter.getInstance().formatDate(((PackedDecimal) value).toHex(), new Picture("YYYYMMDD", DataTypes.FieldType.DATE, 0), 0, false);
        // Column lengths other than 6 or 8 get an empty string.
        if (column.getLength() == 6)
            // drop the century: YYYYMMDD becomes YYMMDD
            dateStr = String.format("%1$s", dateStr.substring(2, 8));
        else if (column.getLength() != 8)
            dateStr = "";
        return dateStr;
	}
}
