/*
 * Abstract middle layer of the table handlers. It keeps the model handle and the first row shown,
 * and leaves the row count and the bind and unbind callbacks to subclasses.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import com.torrazo.richclient.control.Control;

/**
 * Handler of the items (rows) of a table view: it is told how many rows the table has and which
 * of them are bound to data, and keeps the first row shown.
 */
public abstract class TableItemsHandler extends ControlHandler {

	/**
	 * Model of the table, that row requests are sent for.
	 */
	public Control viewHandle;

	/**
	 * First row shown.
	 */
	protected int firstVisible;

	protected TableItemsHandler(View view) {
		super(view);
	}

	public int getFirstVisible() {
		return firstVisible;
	}

	public void setFirstVisible(int firstVisible) {
		// Negative values are clamped, so -3 is stored as 0; no upper bound is checked against the
		// row count.
		this.firstVisible = Math.max(0, firstVisible);
	}

	/**
	 * The table holds totalCount rows with data.
	 */
	public abstract void onItemBound(int totalCount);

	/**
	 * Rows from the given one on lost their data.
	 */
	public abstract void onItemUnbound(int row);

	public abstract void setRowCount(int rowCount);
}
