package com.torrazo.richclient.value.converters;

import com.torrazo.richclient.datasource.Column;
import com.torrazo.richclient.data.value.model.datasource.TypedValue;
import com.torrazo.unipaas.management.data.BlobCodec;
import com.torrazo.util.storage.ContentType;
import com.torrazo.util.storage.StorageAttribute;

/**
 * Converts between BlobCodec strings and TypedValue holders tagged as binary content.
 */
public class BlobConverter extends ValueConverter {

	public BlobConverter() {
		fieldType = StorageAttribute.BLOB;
	}

	@Override
	public Object parseString(Column column,String source) {
		TypedValue tb = new TypedValue();
		// Raw bytes and content length are both taken from the same encoded source string.
		tb.value = BlobCodec.getRawBytes(source);
		tb.type = ContentType.BINARY;
		tb.length = BlobCodec.getContentLength(source); 
		return tb;
	}
	
	@Override
	public Object toDisplayValue(Column column,Object value) {
		TypedValue tb = (TypedValue) value;
        // A zero or negative length is passed on as a null byte array, whatever tb.value holds.
        byte[] m = (tb.length > 0) ? (byte[]) tb.value : null;
        // The column encoding code is narrowed to a char for the codec.
        return BlobCodec.toBlobString(m,(char) column.getEncoding().getCode());
	}
}
