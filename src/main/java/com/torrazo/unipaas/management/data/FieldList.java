/*
 * Keeps a record's FieldRef entries. copy() gives a list that holds its own reference to each
 * target, and clear() gives up every reference the list holds before emptying it.
 */
package com.torrazo.unipaas.management.data;

import com.torrazo.unipaas.management.data.RecordFieldCodec.FieldRef;

import java.util.ArrayList;

/**
 * The field references of a record (field index and the values list it uses).
 */
public class FieldList extends ArrayList<FieldRef> {
	private static final long serialVersionUID = 1L;

	/**
	 * A list with a new reference to each target of this list.
	 */
	public FieldList copy() {
		FieldList list = new FieldList();
		copyInto(list);
		return list;
	}

	protected final void copyInto(FieldList list) {
		// Each entry's copy() takes its own reference, so releasing the copy leaves this list's
		// references intact.
		for (FieldRef ref : this)
			list.add((FieldRef) ref.copy());
	}

	/**
	 * Returns the reference of the given field, or null.
	 */
	public FieldRef findField(int fieldIndex) {
		// Linear scan that returns the first entry with that field index.
		for (FieldRef ref : this) {
			if (ref.fieldIndex == fieldIndex)
				return ref;
		}
		return null;
	}

	/**
	 * Releases the references and empties the list.
	 */
	@Override
	public void clear() {
		// Only clear() releases references; ArrayList removals such as remove() leave the removed
		// entries' references held.
		for (FieldRef ref : this)
			ref.release();
		super.clear();
	}
}
