/*
 * Shared part of the table handlers. It answers layout questions about the table (row height,
 * header offset, direction) from the TableControl it wraps and from abstract hooks the subclasses
 * supply: the columns, the space distributor, the header height and the dirty rows.
 * applyColumnWidths shares space through the distributor, then lays the view out. release empties
 * the table and forgets the last bound row view.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Rect;
import android.view.View;

import com.torrazo.controls.TableControl;
import com.torrazo.view.ViewWrapper;

import Controls.com.torrazo.ControlList;
import Controls.com.torrazo.ControlSpaceDistributor;

/**
 * Base of the table handlers: the layout of the table as its row items see it (columns, row
 * height, direction, offsets) and the state of its visible rows.
 */
public abstract class TableBaseHandler extends TableItemsHandler {

	/**
	 * Selected row the visible range was last worked out for (-1: not yet).
	 */
	protected int visibleRows;

	/**
	 * Row view that was bound last, and when.
	 */
	protected View lastView;
	protected long lastStamp;

	/**
	 * The table view the handler manages.
	 */
	public final TableControl control;

	protected TableBaseHandler(TableControl tableControl) {
		super(tableControl);
		// control holds the same TableControl that is passed to super, typed so callers need no
		// cast.
		control = tableControl;
	}

	private TableControl table() {
		// Casts the inherited view field to TableControl; the methods below read the table through
		// it.
		return (TableControl) view;
	}

	/**
	 * Columns of the table.
	 */
	public abstract ControlList getStyleProvider();

	public ControlList getControlList() {
		// Another name for getStyleProvider.
		return getStyleProvider();
	}

	public abstract ControlSpaceDistributor getLayoutHelper();

	public abstract void addDirtyIndex(int index);

	public abstract int getHeaderHeight();

	/**
	 * True when the table is laid out from right to left.
	 */
	public boolean isReversed() {
		// False when there is no view, so a handler without one lays out left to right.
		return view != null && view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}

	/**
	 * A row must be drawn again: it is marked dirty for the next flush.
	 */
	public void notifyItemChanged(int row) {
		// Negative rows, such as -1, are ignored.
		if (row >= 0)
			addDirtyIndex(row);
	}

	/**
	 * Rows are placed below the header of the table.
	 */
	public int getBaseOffset() {
		// A header 40 high puts row 0 at offset 40; a table with no header starts at 0.
		return getHeaderHeight();
	}

	/**
	 * Height of a row.
	 */
	public int getRowHeight() {
		// Read straight from the table's rowHeight field on each call.
		return table().rowHeight;
	}

	public int getSpacing() {
		// The step from one row to the next is the row height itself, so rows follow with no gap.
		return getRowHeight();
	}

	/**
	 * Lays the table out in rect, sharing the width it gained (or lost) since oldWidth among its
	 * columns.
	 */
	public void applyColumnWidths(int oldWidth, int extent, Rect rect) {
		ControlSpaceDistributor distributor = getLayoutHelper();
		// A null distributor or an extent of 0 skips the column sharing; the view is still laid
		// out at rect in either case.
		if (distributor != null && extent != 0)
			distributor.distributeSpace(table(), getControlList().getControls(), oldWidth, extent, rect,
					isReversed(), 0);
		ViewUtils.layoutView(view, rect, true);
	}

	/**
	 * The rows of a table are kept by its adapter; the table keeps no record wrapper.
	 */
	@Override
	public ViewWrapper getRecordHandler() {
		// Callers must expect null here.
		return null;
	}

	/**
	 * Drops the rows of the table and its binding in the data store.
	 */
	public void release() {
		TableControl table = table();
		// With no table, only lastView is cleared.
		if (table != null) {
			table.clearItems();
			registry.remove(table);
		}
		// Cleared so the handler keeps no reference to a row view after release.
		lastView = null;
	}
}
