package com.torrazo.unipaas.management.data;

/**
 * A row of a data view: its id and the values of its fields.
 */
public interface Row {
	/** the id of the row in its data view */
	int getId();

	/** the value of the field at the given index */
	String getValue(int index);

	/** true when the field at the given index holds no value (null) */
	boolean isFieldSet(int index);
}
