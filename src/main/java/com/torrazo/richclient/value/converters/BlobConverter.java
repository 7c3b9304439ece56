/*
 * Converts blob fields between a source string and a binary TypedValue2, using BlobCodec in both
 * directions.
 */
package com.torrazo.richclient.value.converters;

import com.torrazo.richclient.datasource.Column;
import com.torrazo.richclient.datasource.TypedValue2;
import com.torrazo.unipaas.management.data.BlobCodec;
import com.torrazo.util.storage.StorageAttribute;

public class BlobConverter extends ValueConverter {

	public BlobConverter() {
		fieldType = StorageAttribute.BLOB;
	}

	@Override
	public Object parseString(Column column,String source) {
		TypedValue2 tb = new TypedValue2();
		tb.data = BlobCodec.getRawBytes(source);
		tb.type = StorageAttribute.BINARY;
		tb.length = BlobCodec.getContentLength(source); 
		return tb;
	}
	
	@Override
	public Object toDisplayValue(Column column,Object value) {
		TypedValue2 tb = (TypedValue2) value;
        // A zero or negative length is passed on as a null byte array, whatever tb.data holds.
        byte[] m = (tb.length > 0) ? (byte[]) tb.data : null;
        // The column's encoding code is passed to BlobCodec as a char when the bytes are turned
        // back into a string.
        return BlobCodec.toBlobString(m,(char) column.getEncoding().getCode());
	}
}
