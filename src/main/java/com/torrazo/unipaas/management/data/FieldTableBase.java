/*
 * Holds the FieldDef objects of a data view in creation order, which is also their index, and
 * reads them from the shared resource parser. fillData() calls createField() once for each
 * consecutive fldh element. Lookups scan the list by id, by variable name or by position, and
 * return null when nothing matches.
 */
package com.torrazo.unipaas.management.data;

import com.torrazo.unipaas.ClientManager;

import java.util.ArrayList;

/**
 * The table of the fields of a data view, in the order of their indexes.
 */
public abstract class FieldTableBase implements FieldsContainer {
	protected ArrayList<FieldDef> fields = new ArrayList<FieldDef>();

	/**
	 * creates the next field of the table; its index is the current size of the table
	 */
	protected abstract FieldDef createField(DataViewBase dataView);

	/**
	 * Reads the field definitions ({@code <fldh .../>} elements) that follow at the position of the
	 * resource parser and adds them to the table.
	 */
	public void fillData(DataViewBase dataView) {
		String tagName = ClientManager.getResourceProvider().getTagName();
		// The tag is read again after each field, so the loop stops at the first element that is
		// not fldh, or when no tag is left; createField() therefore has to move the parser past
		// the element it reads.
		while (tagName != null && tagName.equals("fldh")) {
			fields.add(createField(dataView));
			tagName = ClientManager.getResourceProvider().getTagName();
		}
	}

	/**
	 * Reads the header of the given data view again; the header holds the field definitions.
	 */
	public void refresh(DataViewBase dataView) {
		dataView.fillHeaderData();
	}

	@Override
	public FieldDef getField(int id) {
		// Returns the first field with that id; ids may differ from positions once the id
		// attribute is read.
		for (FieldDef field : fields) {
			if (field.getId() == id)
				return field;
		}
		return null;
	}

	@Override
	public FieldDef getField(String name) {
		if (name == null)
			return null;
		for (FieldDef field : fields) {
			if (name.equals(field.getVarName()))
				return field;
		}
		return null;
	}

	@Override
	public FieldDef getFieldAt(int idx) {
		// An out-of-range position gives null instead of throwing.
		if (idx < 0 || idx >= fields.size())
			return null;
		return fields.get(idx);
	}

	@Override
	public int getSize() {
		return fields.size();
	}

	/**
	 * The number of fields that records of this table hold values for.
	 */
	public int getTotalFieldCount() {
		return fields.size();
	}
}
