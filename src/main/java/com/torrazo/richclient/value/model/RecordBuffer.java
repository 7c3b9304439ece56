/*
 * One record as an ordered list of FieldValue objects, one per column. Every access by index goes
 * straight to the list.
 */
package com.torrazo.richclient.value.model;

import java.util.ArrayList;

/**
 * The values of one record, one FieldValue per column in column order.
 */
public class RecordBuffer {
	/**
	 * The list itself is handed out by getValues, so a caller that changes it changes this record.
	 */
	private final ArrayList<FieldValue> values = new ArrayList<FieldValue>();

	public RecordBuffer() {
	}

	public ArrayList<FieldValue> getValues() {
		return values;
	}

	public void add(FieldValue value) {
		values.add(value);
	}

	public int size() {
		return values.size();
	}

	/**
	 * An index outside 0 to size()-1 throws IndexOutOfBoundsException from the list. The same
	 * holds for every index method below.
	 */
	public FieldValue getField(int index) {
		return values.get(index);
	}

	public Object getValue(int index) {
		return values.get(index).getValue();
	}

	public void setValue(int index, Object value) {
		values.get(index).setValue(value);
	}

	public boolean isNull(int index) {
		return values.get(index).isNull();
	}

	public void setNull(int index, boolean isNull) {
		values.get(index).setNull(isNull);
	}

	/**
	 * Sets every value to null
	 */
	public void clear() {
		// The number of values stays the same. Each one only loses its content and is marked null.
		for (FieldValue value : values) {
			value.setValue(null);
			value.setNull(true);
		}
	}

	/**
	 * @return a copy holding copies of the values
	 */
	public RecordBuffer copy() {
		// The copy has its own list, so adding to it leaves this record as it was.
		RecordBuffer result = new RecordBuffer();
		for (FieldValue value : values)
			result.add(value.copy());
		return result;
	}

	@Override
	public String toString() {
		return String.format("{{RecordBuffer %s}}", values);
	}
}
