/*
 * Read-only view of a record's change mode, its position in its view, a required flag and the text
 * of a field by index.
 */
package com.torrazo.unipaas.management.data;

/**
 * What a record tells about itself and its fields.
 */
public interface FieldInfo {
	/** the change mode of the record */
	RecordMode getKind();

	/** the position of the record in its view, Integer.MIN_VALUE until it is set */
	int getPosition();

	boolean getRequired();

	/** the text of the field at index; would asks for the value the field would show */
	String getText(int index, boolean would);
}
