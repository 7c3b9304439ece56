/*
 * Keeps one column's pixel width, start edge, display and order index, resizability and check
 * state, and owns its header item, built in the constructor around a new TableHeaderItem. Every
 * width change is copied into the header view's layout params, so the header cell matches the
 * column, and with notify set the owning TableControl then refreshes all columns.
 */
package com.torrazo.controls;

import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Geometry and order of one table column, and its header item in the table header. The width
 * given to the column is also given to its header item, so the header follows the rows.
 */
public class ColumnView {

	private final TableControl tableControl;
	private final int columnIndex;
	private final Callback headerItem;
	private int width;
	private int startX;
	private int displayIndex;
	private int orderIndex;
	private boolean resizable = true;
	private boolean checked;

	public ColumnView(TableControl tableControl, int columnIndex) {
		this.tableControl = tableControl;
		this.columnIndex = columnIndex;
		// Display and order index both start equal to the column index; setters may change them
		// later, but columnIndex itself is final and never changes.
		this.displayIndex = columnIndex;
		this.orderIndex = columnIndex;
		this.headerItem = new Callback(new TableHeaderItem(tableControl.getContext()));
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public Callback getHeaderItem() {
		return headerItem;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * @param notify when true the table lays out its columns again
	 */
	public void setWidth(int width, boolean notify) {
		// Negative widths are clamped to 0; for example setWidth(-5, false) stores 0 and gives the
		// header view a width of 0.
		this.width = Math.max(0, width);
		applyHeaderWidth();
		// Without notify only this column and its header change; the table does not lay out its
		// columns again.
		if (notify)
			tableControl.refreshColumns();
	}

	/**
	 * Sets the width, and lets the columns after this one follow.
	 * 
	 * @param width the new width
	 * @param notify lay out the table columns again
	 * @param userResize the user dragged the column edge; a column that is not resizable ignores it
	 */
	public void resize(int width, boolean notify, boolean userResize) {
		// Only a user drag is refused for a fixed column; resizes made by the program always go
		// through.
		if (userResize && !resizable)
			return;
		setWidth(width, notify);
	}

	public boolean isResizable() {
		return resizable;
	}

	public void setResizable(boolean resizable) {
		this.resizable = resizable;
	}

	public int getDisplayIndex() {
		return displayIndex;
	}

	public void setDisplayIndex(int displayIndex) {
		this.displayIndex = displayIndex;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public int getStartX() {
		return startX;
	}

	public void setStartX(int startX) {
		this.startX = startX;
	}

	public int getEndX() {
		return startX + width;
	}

	public boolean isChecked2() {
		return checked;
	}

	public void setChecked2(boolean checked) {
		this.checked = checked;
	}

	private void applyHeaderWidth() {
		ViewGroup.LayoutParams lp = headerItem.getView().getLayoutParams();
		if (lp == null) {
			// A header view that has not been placed yet has no layout params, so new LinearLayout
			// params are made with the column width and the full header height.
			lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		} else {
			lp.width = width;
		}
		headerItem.getView().setLayoutParams(lp);
	}
}
