package com.torrazo.richclient.cache2;

import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.richclient.datasource.Column;
import com.torrazo.unipaas.management.data.FieldDef;
import com.torrazo.unipaas.management.data.RecordFieldCodec;
import com.torrazo.util.DataTypes;

import java.util.ArrayList;

/**
 * Record whose cell values are decoded from a byte buffer plus a per-field flags string.
 */
public class ValuesRecord extends Record {
	
	private Object[] values;
	private ArrayList<Column> fields;	

	public ValuesRecord(Object table, ArrayList<Column> fields) {
		super(table);
		values = new Object[getFields().getSize()];
		this.fields = fields;
	}
	
	/**
	 * Out-of-range indexes return null instead of throwing.
	 */
	public final Object getValue2(int idx) {
		// check index within bounds
		if (idx < 0 || idx >= values.length)
			return null;

		return values[idx];		
	}
	
	@Override
	protected void applyBytes(byte data[], String blanks) {	
		int firstIdx = getFirstIndex(false);
		int fldCount = getFieldCount(false);
		int columnIdx = 0;
		int pos = 0;
		for (int i = 0, idx = firstIdx; i < fldCount; ++i, ++idx) {
			FieldDef fld = getFields().getField(idx);

			// '.' and '/' stand for one-character flags; any other character is read as a
			// two-digit hex pair taken at i*2, so mixing forms changes the offsets.
			if ((byte) blanks.charAt(i) == '.') {
				flags[idx] = 0;
			} else if ((byte) blanks.charAt(i) == '/') { // field is default
				flags[idx] = 1;
			} else { // convert two hex digits to the flags byte
				int blanksParsed = TextUtils.polyHash(blanks.substring(i*2, (i*2)+2), 16);
				flags[idx] = (byte)blanksParsed;
			}			
				
			boolean mapDef = false;
			
			// handle mapped definitions
			if (32 == (byte)(flags[idx] & 0x20)) {
				mapDef = true;
			}
			// The mapped bit 0x20 is cleared before saving, so savedFlags never keep it.
			flags[idx] = (byte)(flags[idx] & ~0x20);

			// keep a copy of the received flags
			savedFlags[idx] = flags[idx];
			
			Object value;
			if (mapDef) { // cell has map definition
				// handle default cells
				if (1 == (byte)(flags[idx] & 1)) {
					// pull field's default
					value = fld.getDefaultValue();
				} else {
					value = FieldValueSource.getInstance().getValue(idx);
				}
			} else { // non-mapped fields: read the value from the data bytes
				// columnIdx advances only for non-mapped fields, so the columns list must list
				// just those, in order.
				Column column = fields.get(columnIdx);

				Ref<Integer> posRef = new Ref<Integer>(pos);
				value = RecordFieldCodec.readField(data, (DataTypes.FieldType.fromCode(column.getTypeCode())), column.getLength(), column.getStorage(), posRef);
				// The codec moves the read position through the Ref; copying it back keeps the
				// next field reading from the right offset.
				pos = posRef.value;
				++columnIdx;
			}	
			
			values[idx] = value;							
		}
		
		try {
			loadValues(false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
}
