/*
 * A lazily created singleton map from field index to a mapped value. Every method is synchronized,
 * so threads reading and writing fields always see one consistent map.
 */
package com.torrazo.richclient.cache2;

import android.util.SparseArray;

/**
 * Source of the values of mapped cells: a record cell with a map definition takes its value from
 * here, by field index, unless it holds the field's default.
 */
public class FieldValueSource {
	/**
	 * Created on the first getInstance call; the synchronized factory keeps two threads from each
	 * creating an instance.
	 */
	private static FieldValueSource instance;

	private final SparseArray<Object> values = new SparseArray<Object>();

	private FieldValueSource() {
	}

	public static synchronized FieldValueSource getInstance() {
		if (instance == null) {
			instance = new FieldValueSource();
		}
		return instance;
	}

	/**
	 * @return the mapped value of the field, or null when none is mapped
	 */
	public synchronized Object getValue(int fieldIndex) {
		return values.get(fieldIndex);
	}

	/**
	 * Map a value to the field
	 */
	public synchronized void setValue(int fieldIndex, Object value) {
		// A null value removes the mapping instead of being stored, so a null from getValue always
		// means nothing is mapped.
		if (value == null) {
			values.remove(fieldIndex);
		} else {
			values.put(fieldIndex, value);
		}
	}

	public synchronized void clear() {
		values.clear();
	}
}
