/*
 * A mutable holder for one sort segment: a column id, a 1-based field index and a direction. Two
 * accessor pairs expose the direction: isAscending and setAscending use ascending order, while
 * getDirection and setDirection use the reverse sense, where true means descending.
 */
package com.torrazo.richclient.sort;

/**
 * One sort segment: the column (by id) or field (by index) it sorts on and its direction.
 */
public class SortEntry {
	/** column id ("id" attribute of a sort tag) */
	private int id;
	/** 1-based field index in the data view */
	private int fieldIndex;
	/**
	 * Ascending by default, so an entry made with the no-argument constructor sorts ascending on
	 * field 0 and id 0 until they are set.
	 */
	private boolean ascending = true;

	public SortEntry() {
	}

	public SortEntry(int fieldIndex, boolean ascending) {
		this.fieldIndex = fieldIndex;
		this.ascending = ascending;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFieldIndex() {
		return fieldIndex;
	}

	public void setFieldIndex(int fieldIndex) {
		this.fieldIndex = fieldIndex;
	}

	public boolean isAscending() {
		return ascending;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	/**
	 * @return true for a descending sort
	 */
	public boolean getDirection() {
		// Inverted: an ascending entry gives false.
		return !ascending;
	}

	/**
	 * @param descending true for a descending sort
	 */
	public void setDirection(boolean descending) {
		// setDirection(true) stores ascending as false.
		this.ascending = !descending;
	}

	@Override
	public String toString() {
		// For example, id 3 on field 2 sorting descending prints {{SortEntry id 3, field 2, D}}.
		return String.format("{{SortEntry id %d, field %d, %s}}", id, fieldIndex, ascending ? "A" : "D");
	}
}
