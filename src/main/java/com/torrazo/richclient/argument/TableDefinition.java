/*
 * Pairs a table's field list with its keys in the order addKey is called. Keys are reached by
 * position, and their segments are resolved against getFields.
 */
package com.torrazo.richclient.argument;

import com.torrazo.richclient.cache2.Key;
import com.torrazo.unipaas.management.data.FieldTableBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The definition of a table as a task's view sees it: its fields, and the keys whose segments
 * link to those fields.
 */
public class TableDefinition {
	private final FieldTableBase fields;
	private final List<Key> keys = new ArrayList<Key>();

	public TableDefinition(FieldTableBase fields) {
		this.fields = fields;
	}

	/**
	 * @return the fields of the table; the keys look their segments up here
	 */
	public FieldTableBase getFields() {
		return fields;
	}

	public void addKey(Key key) {
		keys.add(key);
	}

	/**
	 * Returns the live list, so changes a caller makes to it change the definition's keys.
	 */
	public List<Key> getKeys() {
		return keys;
	}

	/**
	 * @return the key at the given position, or null when there is none
	 */
	public Key getKey(int index) {
		// An out-of-range or negative index gives null instead of throwing.
		return (index >= 0 && index < keys.size()) ? keys.get(index) : null;
	}
}
