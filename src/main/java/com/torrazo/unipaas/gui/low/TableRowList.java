/*
 * An ArrayList of cell views that also records the row it stands on and two flags, so a row's
 * cells and its state travel as one object.
 */
package com.torrazo.unipaas.gui.low;

import java.util.ArrayList;

import Controls.com.torrazo.IControlView;

/**
 * The cells of one table row, in column order, with the row they stand on and whether their data
 * was loaded.
 */
public class TableRowList extends ArrayList<IControlView> {

	/**
	 * Needed because ArrayList is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Row of the table that the cells stand on, which is also their position in the table's item
	 * list (-1 while the row has no position).
	 */
	public int index = -1;

	/**
	 * True once the cells hold the data of their row.
	 */
	public boolean loaded;

	/**
	 * False once the row was dropped from its table.
	 */
	public boolean valid = true;

	public TableRowList() {
	}
}
