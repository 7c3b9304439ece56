/*
 * An immutable pair of an argument's text and its field type, where a null text marks a null
 * argument.
 */
package com.torrazo.richclient.argument;

import com.torrazo.util.DataTypes.FieldType;

/**
 * The value of one argument passed to a program that starts: its text in the internal form of its
 * type, or null.
 */
public class ArgumentValue {
	private final String value;
	private final FieldType type;

	public ArgumentValue(String value, FieldType type) {
		this.value = value;
		// A null type becomes NONE, so getType never returns null.
		this.type = (type != null ? type : FieldType.NONE);
	}

	public String getValue() {
		return value;
	}

	public FieldType getType() {
		return type;
	}

	public boolean isNull() {
		return value == null;
	}

	@Override
	public String toString() {
		return value == null ? "null" : value;
	}
}
