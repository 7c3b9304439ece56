/*
 * Wraps a TableItem for the table's item listener until release() empties and drops it.
 */
package com.torrazo.controls;

/**
 * The view side of a table row, handed to the table's item listener: it gives the row, and
 * release() lets the row go.
 */
public class TableItemView {

	private TableItem item;

	public TableItemView(TableItem item) {
		this.item = item;
	}

	public TableItem getItem() {
		return item;
	}

	public void release() {
		// Clears the row and then drops the reference, so a second release() does nothing.
		if (item != null)
			item.clear();
		item = null;
	}
}
