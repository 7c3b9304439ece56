/*
 * Describes one view column by its field index, type, and virtual and link flags. The values come
 * either from explicit arguments or, once at construction, from a Field. Only the Field
 * constructor keeps the field, so getField is null for columns built from explicit values.
 */
package com.torrazo.richclient.engine.dataview.locate.columns;

import com.torrazo.richclient.cache2.Field;
import com.torrazo.util.DataTypes.FieldType;

/**
 * A column of the runtime view: the data view field it shows, its type, and whether it is a
 * virtual field or a field of a linked table (such columns cannot be searched through the
 * cursor's ranges).
 */
public class DataViewColumn {
	private final int fieldIndex;
	private final FieldType fieldType;
	private final boolean virtual;
	private final boolean link;
	private final Field field;

	public DataViewColumn(int fieldIndex, FieldType fieldType, boolean virtual, boolean link) {
		this.fieldIndex = fieldIndex;
		this.fieldType = fieldType;
		this.virtual = virtual;
		this.link = link;
		// No Field object exists for columns built from explicit values.
		this.field = null;
	}

	/**
	 * The field must not be null. Its index, type and flags are read once here, so later changes
	 * to the field are not seen.
	 */
	public DataViewColumn(Field field) {
		this.field = field;
		this.fieldIndex = field.getIndex();
		this.fieldType = field.getType();
		this.virtual = field.isVirtual();
		this.link = field.isLinkFld();
	}

	/**
	 * @return index of the field in the data view
	 */
	public int getFieldIndex() {
		return fieldIndex;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public boolean isVirtual() {
		return virtual;
	}

	public boolean isLink() {
		return link;
	}

	/**
	 * @return the data view field, or null for a column built without one
	 */
	public Field getField() {
		return field;
	}
}
