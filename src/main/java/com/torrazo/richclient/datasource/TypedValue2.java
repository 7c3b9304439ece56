package com.torrazo.richclient.datasource;

import com.torrazo.util.types.StorageType;

public class TypedValue2
{
	public Object value;
	public StorageType type;
	public int length;

	public TypedValue2()
	{
	}

	public TypedValue2(Object val, StorageType t)
	{
		value = val;
		type = t;

		// length in bytes: unicode strings take two bytes per char
		switch (t)
		{
		case BINARY:
			// The value must match the type: a byte array for BINARY and a String for ANSI or
			// UNICODE, or the cast throws.
			length = ((byte[]) val).length;
			break;
		case ANSI:
			length = ((String) val).length();
			break;
		case UNICODE:
			length = ((String) val).length() * 2;
			break;
		default:
		    break;
		}
	}
}
