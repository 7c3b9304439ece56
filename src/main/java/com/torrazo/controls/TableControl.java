/*
 * Shows a table's header and a pull-to-refresh list of rows, and keeps two sets of rows. rows
 * holds one TableItem slot per data-view row; items, from the base class, holds the fetched row
 * lists the adapter shows. The two are kept in step by setItemsCount, onRowAdded and removeRows.
 * Redraws go through refresh, which holds them back while updating is set and lets flushUpdate or
 * setUpdating(false) run them later. Scrolling to an end calls requestRows, which sends a message
 * to the paged table handler. Column changes are queued while updateEnabled is off and laid out by
 * applyPendingLayout.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.prirara.java.elemnts.Bounds;
import com.torrazo.core.R;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.AbstractTableHandler;
import com.torrazo.unipaas.gui.low.PagedTableScroller;
import com.torrazo.unipaas.gui.low.TableRowList;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.util.Logger;

import java.util.ArrayList;

/**
 * A table: the column headers above a list of rows that can be pulled down to refresh. The rows
 * the list shows are the row lists held in <code>items</code> (through the {@link TableAdapter});
 * the table also keeps one {@link TableItem} slot for each row of the data view, whether it was
 * fetched or not. Rows are fetched from the table handler as the list scrolls to an end.
 */
public class TableControl extends TableContainer {

	/**
	 * Told when the table lets its rows go.
	 */
	public interface ItemListener {
		void onDisposed(TableControl table, TableItemView firstItem);
	}

	/** message code the table handler's scroll handler reacts to */
	static final int MSG_REQUEST_ROWS = 255;

	/** height of one row in pixels; 0 while not known */
	public int rowHeight;
	/** the table shows a fixed number of rows (getRowCount()) instead of as many as fit */
	public boolean fixedRowCount;
	/** rows may be requested when the list reaches one of its ends */
	public boolean canLoadMoreRows;
	/** the selected (current) row, -1 for none */
	public int selectedRow = -1;
	/** the row index of the first row the list holds */
	public int topOffset;
	/** a refresh came while updating; it is done by flushUpdate */
	public boolean deferredUpdate;
	/** false while the column space distributor resizes the columns */
	public boolean updateEnabled = true;
	/** the columns changed while updates were off; applyPendingLayout lays them out */
	public boolean layoutPending;

	/**
	 * The default listener lets every row go once the table is disposed.
	 */
	public ItemListener itemListener = new ItemListener() {
		@Override
		public void onDisposed(TableControl table, TableItemView firstItem) {
			// The first row view is released before the slots and the list are emptied.
			firstItem.release();
			table.clearItems();
		}
	};

	/**
	 * Slot i is always built with index i, because slots are only added at the end of the list and
	 * removed from it.
	 */
	private final ArrayList<TableItem> rows = new ArrayList<TableItem>();
	private int rowCount;
	private boolean editable = true;
	private boolean updating;
	/**
	 * The horizontal scroll of the header; getCellBounds subtracts it so cell positions match the
	 * rows.
	 */
	private int scrollBase;
	private int topIndex;
	/**
	 * Pixel offset of the top row, used again when setTopIndex scrolls.
	 */
	private int topIndexDistanceFromTop;
	private MgColor tableBackgroundColor;

	public TableControl(Context context) {
		super(context);
	}

	public TableControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Prepares the views of the table once it is inflated: the list keeps its rows' focusable
	 * views, draws no dividers, and pull-to-refresh starts off until the first row is shown.
	 */
	public void initialize() {
		setOrientation(VERTICAL);
		ListView listView = getListView();
		// Lets the controls inside rows take focus instead of the whole row; setEditable changes
		// this later.
		listView.setItemsCanFocus(true);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(Color.TRANSPARENT);
		// caches the header, which onVisibilityChanged reads without looking it up
		getTableHeaderLayout();
		MgSwipeRefreshLayout swipe = getSwipeRefreshLayout();
		if (swipe != null) {
			swipe.setMagicEnabled(true);
			// The pull-to-refresh layout is switched on for the control but disabled for gestures,
			// so pulling does nothing yet.
			swipe.setEnabled(false);
		}
		canLoadMoreRows = false;
	}

	/**
	 * Creates the adapter of the list and binds it to the given table (this one).
	 */
	public void attachAdapter(TableControl table, Context context) {
		// The table to bind comes from the caller instead of this, and the work is done by
		// bindTable.
		bindTable(table, context);
	}

	public TableAdapter getAdapter() {
		return getAdapter2();
	}

	public MgSwipeRefreshLayout getSwipeRefreshLayout() {
		// May be null when the inflated layout has no such id; getRowsView then falls back to the
		// list.
		return (MgSwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
	}

	/**
	 * @return the view that holds the rows under the header (the pull-to-refresh layout around
	 *         the list)
	 */
	public View getRowsView() {
		View swipe = getSwipeRefreshLayout();
		return swipe != null ? swipe : getListView();
	}

	/**
	 * @return the handler that manages this table, or null before one is attached
	 */
	public AbstractTableHandler getTableManager() {
		return ViewUtils.getTableTag(this);
	}

	// ---------------------------------------------------------------- row slots

	public int getItemsCount() {
		return rows.size();
	}

	public TableItem getItem(int index) {
		// Throws on a bad index, unlike getRow, which returns null.
		return rows.get(index);
	}

	/**
	 * @return the slot of the given row, or null if the table has no such row
	 */
	public TableItem getRow(int index) {
		if (index < 0 || index >= rows.size())
			return null;
		return rows.get(index);
	}

	/**
	 * Grows or shrinks the slots to the given count. Slots that go are cleared, and the list lets
	 * their rows go.
	 */
	public void setItemsCount(int count) {
		// A negative count is treated as zero.
		if (count < 0)
			count = 0;
		// Slots are dropped from the end and cleared as they go, so the remaining ones keep their
		// indexes.
		while (rows.size() > count)
			rows.remove(rows.size() - 1).clear();
		if (items != null)
			for (int i = items.size() - 1; i >= 0; i--)
				if (items.get(i).index >= count)
					items.remove(i);
		while (rows.size() < count)
			rows.add(new TableItem(rows.size()));
	}

	/**
	 * Makes sure there is a slot for the given row index.
	 */
	public void ensureItemCount(int index) {
		// With 3 slots, index 4 grows the table to 5 slots; an index already covered changes
		// nothing.
		if (rows.size() <= index)
			setItemsCount(index + 1);
	}

	/**
	 * Lets every row go: the slots are cleared and the list shows nothing.
	 */
	public void clearItems() {
		for (TableItem item : rows)
			item.clear();
		if (items != null)
			items.clear();
		// The list is redrawn at once, even while updating.
		if (getAdapter() != null)
			getAdapter().notifyDataSetChanged();
	}

	/**
	 * @return the number of rows the list holds (fetched rows)
	 */
	public int getRecordsCount() {
		return items != null ? items.size() : 0;
	}

	/**
	 * Sets the number of rows of the table.
	 * 
	 * @param notify redraw the list
	 */
	public void setRows(int count, boolean notify) {
		// A negative count becomes zero; the slots are then resized to match.
		rowCount = Math.max(0, count);
		setItemsCount(rowCount);
		if (notify)
			refresh();
	}

	/**
	 * @return the number of rows of the table
	 */
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * Called by the adapter when a row arrived: its slot takes the row.
	 */
	void onRowAdded(TableRowList row) {
		int index = rowIndexOf(row);
		// A row list with a negative index is ignored.
		if (index < 0)
			return;
		// A row may arrive before setRows counted it, so the slot list grows to take it.
		ensureItemCount(index);
		rows.get(index).setData(row);
	}

	/**
	 * @return the row index a row list was built for
	 */
	private static int rowIndexOf(TableRowList row) {
		return row.index;
	}

	/**
	 * Removes a row list from the list.
	 */
	public void removeRows(TableRowList list) {
		if (list == null)
			return;
		TableItem slot = getRow(rowIndexOf(list));
		// The slot is cleared only while it still holds this same list, so a newer row list
		// already placed there stays.
		if (slot != null && slot.data == list) {
			slot.data = null;
			slot.loaded = false;
		}
		if (getAdapter() != null) {
			getAdapter().removeItem(list);
			// refresh is held back while updating, like any other redraw.
			refresh();
		}
	}

	/**
	 * Asks the table handler for more rows.
	 * 
	 * @param index the row the list reached (one past the last, or -1 before the first)
	 * @param direction the direction of the scroll
	 */
	public void requestRows(int index, GuiEnums.ScrollDirection direction) {
		AbstractTableHandler manager = getTableManager();
		// Only a handler that pages rows can fetch them; with any other handler, or none, the call
		// does nothing.
		if (!(manager instanceof PagedTableScroller))
			return;
		Handler handler = ((PagedTableScroller) manager).createEditor();
		// The -1 used for "before the first row" is sent as 0.
		Message msg = handler.obtainMessage(MSG_REQUEST_ROWS, Math.max(index, 0), 0, direction);
		Logger.getInstance().debug("TableControl::requestRows  index=%d", index);
		handler.sendMessage(msg);
	}

	// ---------------------------------------------------------------- scrolling

	/**
	 * @return the number of rows the list can show at once
	 */
	public int getVisibleCount() {
		ListView listView = getListView();
		// Integer division counts only whole rows: a list 500 tall with rows 48 tall shows 10.
		// Until both sizes are known, the number of row views the list holds is used.
		if (rowHeight > 0 && listView.getHeight() > 0)
			return listView.getHeight() / rowHeight;
		return listView.getChildCount();
	}

	public int getTopIndex() {
		return topIndex;
	}

	/**
	 * @param scroll also move the list so that the row is its first one, at the distance from the
	 *        top the list last stopped with
	 */
	public void setTopIndex(int index, boolean scroll) {
		// A negative index is stored as 0.
		topIndex = Math.max(0, index);
		if (scroll)
			getListView().setSelectionFromTop(topIndex, topIndexDistanceFromTop);
	}

	/**
	 * Keeps how far the first row shown was from the top of the list when the list stopped.
	 */
	public void setTopIndexDistanceFromTop(int distance) {
		topIndexDistanceFromTop = distance;
	}

	public void scrollToRow(int row) {
		// Animated scroll, where jumpToRow moves at once; a negative row becomes 0 in both.
		getListView().smoothScrollToPosition(Math.max(0, row));
	}

	public void jumpToRow(int row) {
		getListView().setSelection(Math.max(0, row));
	}

	public void setScrollBase(int scrollBase) {
		this.scrollBase = scrollBase;
		// The header is scrolled by the same amount, so columns stay above their cells.
		getTableHeaderLayout().scrollTo(scrollBase, 0);
	}

	public int getSelectedRow() {
		return selectedRow;
	}

	// ---------------------------------------------------------------- updates

	/**
	 * While updating, refreshes are kept until the update ends. Ending it lets the list fetch rows
	 * again.
	 */
	public void setUpdating(boolean updating) {
		this.updating = updating;
		// Ending an update always lets the list request rows again, and runs a redraw that was
		// held back.
		if (!updating) {
			canLoadMoreRows = true;
			if (deferredUpdate)
				flushUpdate();
		}
	}

	public void flushUpdate() {
		// Clears both flags whatever their state, so it also ends an update still in progress.
		deferredUpdate = false;
		updating = false;
		canLoadMoreRows = true;
		if (getAdapter() != null)
			getAdapter().notifyDataSetChanged();
	}

	/**
	 * Redraws the rows, or keeps the request while updating.
	 */
	public void refresh() {
		if (updating) {
			deferredUpdate = true;
			return;
		}
		if (getAdapter() != null)
			getAdapter().notifyDataSetChanged();
	}

	/**
	 * Lays the header items and the rows out again after a column changed.
	 */
	public void refreshColumns() {
		if (!updateEnabled) {
			// Only the flag is set here; nothing is laid out until applyPendingLayout is called.
			layoutPending = true;
			return;
		}
		getTableHeaderLayout().requestLayout();
		getListView().invalidateViews();
	}

	/**
	 * Lays the columns out that changed while updates were off.
	 */
	public void applyPendingLayout() {
		layoutPending = false;
		getTableHeaderLayout().requestLayout();
		getListView().invalidateViews();
	}

	/**
	 * Lays the header items out again from the given column on, and redraws the rows.
	 */
	public void updateColumnsLayout(int fromColumn) {
		TableHeaderLayout header = (TableHeaderLayout) getTableHeaderLayout();
		// Header items before fromColumn keep their layout; a negative column starts at 0.
		for (int i = Math.max(0, fromColumn); i < header.getChildCount(); i++)
			header.getChildAt(i).requestLayout();
		getListView().invalidateViews();
	}

	/**
	 * Applies the row height to the rows the list shows and lays the table out again.
	 */
	public void updateLayout() {
		ListView listView = getListView();
		for (int i = 0; i < listView.getChildCount(); i++) {
			View row = listView.getChildAt(i);
			// Only row views whose height differs are changed, and only once the row height is
			// known.
			if (rowHeight > 0 && row.getLayoutParams() != null && row.getLayoutParams().height != rowHeight) {
				row.getLayoutParams().height = rowHeight;
				row.requestLayout();
			}
		}
		getTableHeaderLayout().requestLayout();
		requestLayout();
	}

	/**
	 * @return the bounds of a cell in its row view: the column's header item gives the left edge
	 *         and the width, the row gives the height; a row that is not there yet gives an empty
	 *         height
	 */
	public Bounds getCellBounds(int column, int row) {
		View header = getTableHeaderLayout().getChildAt(column);
		int x = 0;
		int width = 0;
		if (header != null) {
			// A header item at left 300 with a scroll base of 100 gives x = 200 in the row.
			x = header.getLeft() - scrollBase;
			width = header.getWidth();
		}
		// A row counts as present if it has a slot or a fetched row list; otherwise the height is
		// 0.
		int height = row >= 0 && row < Math.max(getItemsCount(), getRecordsCount()) ? rowHeight : 0;
		return new Bounds(x, 0, width, height);
	}

	// ---------------------------------------------------------------- state

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		// A table that is not editable lets no control inside its rows take focus.
		getListView().setItemsCanFocus(editable);
	}

	public MgColor getTableBackgroundColor() {
		return tableBackgroundColor;
	}

	public void setTableBackgroundColor(MgColor color) {
		tableBackgroundColor = color;
		updateBackground();
	}

	/**
	 * Paints the list with the table background colour, or leaves it transparent when there is
	 * none, and redraws the rows, which take their colours from the table handler.
	 */
	public void updateBackground() {
		MgColor color = getTableBackgroundColor();
		// A custom colour, like no colour, leaves the list without a background drawable.
		if (color != null && !color.isCustom())
			getListView().setBackgroundDrawable(new ColorDrawable(
					Color.argb(color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue())));
		else
			getListView().setBackgroundDrawable(null);
		// The redraw goes through refresh, so it waits while the table is updating.
		refresh();
	}
}
