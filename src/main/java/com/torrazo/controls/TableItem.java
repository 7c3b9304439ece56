/*
 * Holds the state of one table row slot. The slot's position is fixed, and its content can be
 * filled through setData() and emptied through clear().
 */
package com.torrazo.controls;

import com.torrazo.unipaas.gui.low.TableRowList;

/**
 * One row slot of a table. items holds the cells built for the row (null while the row has not
 * been built); data is the row list the adapter shows once the row arrived, and loaded tells that
 * its values are there. dirty marks a row whose view must be bound again.
 */
public class TableItem {

	public final int index;
	public TableRowList items;
	public Object data;
	public boolean loaded;
	public boolean dirty;

	public TableItem(int index) {
		this.index = index;
	}

	/**
	 * Takes the row list the adapter received for this slot.
	 */
	public void setData(TableRowList row) {
		this.data = row;
		// A row counts as loaded only when it is non-null and its own loaded flag is set; a null
		// row leaves the slot not loaded but still dirty.
		this.loaded = row != null && row.loaded;
		// Marked dirty on every call, even when the same row is given again, so the view is always
		// bound again.
		this.dirty = true;
	}

	/**
	 * Forgets the row, so it is fetched again when it is shown.
	 */
	public void clear() {
		// Dirty is reset as well, so a cleared slot asks for no binding until new data arrives.
		items = null;
		data = null;
		loaded = false;
		dirty = false;
	}
}
