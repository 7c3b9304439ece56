/*
 * Pairs a value with its storage attribute and records its length: bytes for a byte array, chars
 * for an alpha string, twice the chars for a unicode string.
 */
package com.torrazo.richclient.datasource;

import com.torrazo.util.storage.StorageAttribute;

public class TypedValue2
{
	public Object data;
	public StorageAttribute type;
	public int length;

	public TypedValue2()
	{
	}

	public TypedValue2(Object val, StorageAttribute t)
	{
		data = val;
		type = t;

		// length in bytes: unicode strings take two bytes per char
		switch (t)
		{
		// The value must match the attribute's type: a null value, or one of another type, throws.
		case BINARY:
			length = ((byte[]) val).length;
			break;
		case ALPHA_ZSTRING:
			length = ((String) val).length();
			break;
		case UNICODE_ZSTRING:
			length = ((String) val).length() * 2;
			break;
		// Any other attribute leaves length at zero.
		default:
		    break;
		}
	}
}
