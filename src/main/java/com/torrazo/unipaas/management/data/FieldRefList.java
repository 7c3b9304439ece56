/*
 * A FieldList that can be handed between records as a RecordList; copy() keeps the subtype, and
 * close() releases every reference by clearing the list.
 */
package com.torrazo.unipaas.management.data;

/**
 * The field references of a cached record. Copies are handed to other records; the holder of a
 * copy closes it once the copy was taken over.
 */
public class FieldRefList extends FieldList implements RecordList {
	private static final long serialVersionUID = 1L;

	public FieldRefList() {
		super();
	}

	@Override
	public FieldRefList copy() {
		FieldRefList list = new FieldRefList();
		copyInto(list);
		return list;
	}

	@Override
	public void close() {
		clear();
	}
}
