package com.torrazo.unipaas.management.data;

/**
 * The fields of a data view.
 */
public interface FieldsContainer {
	/** the field with the given id, or null */
	FieldDef getField(int id);

	/** the field with the given variable name, or null */
	FieldDef getField(String name);

	/** the field at the given position, or null when the position is out of range */
	FieldDef getFieldAt(int idx);

	/** the number of fields */
	int getSize();
}
