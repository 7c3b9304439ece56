/*
 * Manages the row data and row styling of a list-backed table control. It builds one row of cell
 * controls per record index, hands each row to the list adapter on the UI thread, and answers the
 * adapter's color and highlight questions. Row changes are gathered in dirtyIndices and a
 * refresh-pending flag; flushDirty then either redraws the whole page through refreshPage or
 * rebinds only the dirty rows that are on screen. The current row is kept in currentIndex, with
 * Integer.MIN_VALUE meaning none, and drives the highlight colors and alpha. One editor component
 * is bound to a cell through prepareEditor and attachEditor, and focus is saved and restored
 * through the focus key held in the parent view's tag.
 */
package com.torrazo.unipaas.gui.low;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.prirara.java.elemnts.Bounds;
import com.torrazo.view.ComponentOwner;
import com.torrazo.controls.EditableComponent;
import com.torrazo.controls.ColumnBase;
import com.torrazo.controls.ManagedComponent;
import com.torrazo.controls.MgComboBox;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableItem;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;

import Controls.com.torrazo.CellItem;
import Controls.com.torrazo.ControlList;
import Controls.com.torrazo.ControlSpaceDistributor;
import Controls.com.torrazo.TableContainer;

public abstract class AbstractTableHandler
		extends TableBaseHandler
		implements TableContainer {
	/**
	 * Carries one built row from buildColumns to the UI thread; it holds a single item, so setting
	 * a new one before the posted task runs replaces the earlier row.
	 */
	class ItemUpdater {
		Object item;

		public ItemUpdater() {
		}

		/**
		 * Runs on the UI thread and adds a pending row to the adapter. It redraws the list only
		 * when the row's index lies between the first visible position and one past the last, e.g.
		 * with 5..12 visible, index 13 redraws but 14 does not. With no pending row it marks the
		 * adapter idle instead, which is what a post from flushDirty with nothing set does.
		 */
		Runnable updateTask = new Runnable() {
			@Override
			public void run() {
				synchronized(lock) {
					if (item != null) {
						if (item instanceof TableRowList) {
							tableControl.getAdapter().addRow((TableRowList)item);
							if (((TableRowList)item).index <= tableControl.getListView().getLastVisiblePosition() + 1 && ((TableRowList)item).index >= tableControl.getListView().getFirstVisiblePosition())
								tableControl.getAdapter().notifyDataSetChanged();
						}
						// Clearing the item makes a later post with no new row report idle rather
						// than add the same row twice.
						item = null;
						tableControl.getAdapter().idle = false;
					} else {
						tableControl.getAdapter().idle = true;
					}
				}
			}
		};
		Object lock = new Object();

		public void setItem(Object item) {
			this.item = item;
		}

		/**
		 * The task is posted to the current activity's UI thread, so the adapter is touched only
		 * there.
		 */
		public void post() {
			CoreApplication.getInstance().currentActivity.runOnUiThread(updateTask);
		}

	}

	/**
	 * Column slot of one record: its position among the visible columns, or -1 for a hidden
	 * record; setRecordColumn can move it later.
	 */
	public class ColumnState {
		private int state;
		public int columnIndex;
		
		public ColumnState(int state) {
			this.state = state;
		}
	}

	/**
	 * Set when the layout, scroll or page changes so that the next flushDirty redraws the whole
	 * page; refreshPage clears it.
	 */
	private boolean refreshPending;

	public boolean isRefreshPending() {
		return refreshPending;
	}

	public void setRefreshPending(boolean b) {
		this.refreshPending = b;
	}

	public GuiEnums.HighlightMode getHighlightMode() {
		return styleHelper.getHighlightMode();
	}

	public void setHighlightMode(GuiEnums.HighlightMode mode) {
		styleHelper.setHighlightMode(mode);
	}

	@Override
	public boolean isEnabled() {
		return tableControl.isEditable();
	}

	public int getStyleColor() {
		return styleHelper.getSelectedColor();
	}

	public abstract boolean isSelectableAt(int row);

	private GuiEnums.TableRowMode layoutMode;

	public GuiEnums.TableRowMode getLayoutMode() {
		return layoutMode;
	}

	public void setLayoutMode(GuiEnums.TableRowMode layoutMode) {
		this.layoutMode = layoutMode;
	}

	@Override
	public EditableComponent getEditor() {
		return editor;
	}

	/**
	 * Maps each record control to its ColumnState.
	 */
	private Hashtable itemMap;

	protected TableControl tableControl;

	/**
	 * Counts the visible records: it starts at 0 and initColumns raises it, so it can differ from
	 * the columnCount passed to the constructor.
	 */
	private int columnCount;

	/**
	 * 0 means rows have no background of their own: getRowColor returns null for it, and
	 * hasRowColors and isTableMode are false.
	 */
	private int normalBackground = 0;
	private int normalAlpha = 255;

	/**
	 * Opaque black; getRowForegroundColor returns it for every row that is not drawn with the
	 * selected color.
	 */
	private int textColor = 0xFF000000;

	/**
	 * Returned by getFrameColor; setSelectedColor overwrites it with the selected color.
	 */
	private int highlightColor = 0xFF000000;

	private int highlightAlpha = 255;
	private int selectedAlpha = 255;

	/**
	 * One list of editors per visible column; refreshPage reads entry row - topIndex of each list.
	 */
	protected ArrayList<ManagedComponent>[] columns;

	/**
	 * Maps a visible column number to the record's position in records; only the first columnCount
	 * entries are filled.
	 */
	protected int[] columnIndexes;

	/**
	 * Reentrance guard for updateVisibleRange.
	 */
	protected boolean updating;
	private ManagedComponent editor;

	ItemUpdater pendingUpdate = new AbstractTableHandler.ItemUpdater();

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			getTableControl().refresh();
		}
	};

	protected int pageSize;
	protected int pageIndex;
	/**
	 * Added to the header layout height in getHeaderHeight; set by setScrollPosition.
	 */
	private int headerOffset;

	protected int rowCount;

	/**
	 * Passed to the table as its scroll base, and subtracted from y coordinates by
	 * FieldRef.reduceByScrollOffset.
	 */
	private int scrollOffset;

	protected Control rootControl;
	protected ArrayList<Control> records;

	private ControlSpaceDistributor layoutHelper;

	@Override
	public ControlSpaceDistributor getLayoutHelper() {
		return layoutHelper;
	}

	@Override
	public ControlList getStyleProvider() {
		return styleProvider;
	}

	private void setStyleProvider(ControlList styleProvider) {
		this.styleProvider = styleProvider;
	}

	private ControlList styleProvider;

	StyleHelper styleHelper;

	/**
	 * Current row, or Integer.MIN_VALUE when there is none (see hasNoCurrent).
	 */
	protected int currentIndex;
	/**
	 * Row that was current before the last setCurrentIndex; it is marked dirty and redrawn when
	 * the current row moves.
	 */
	private int previousIndex;
	private GuiEnums.ScopeType displayMode;

	protected AbstractTableHandler(TableControl tableControl, Control rootControl,
			ArrayList<Control> records, int columnCount, int alignment) {
		super(tableControl);
		this.tableControl = tableControl;
		this.rootControl = rootControl;
		// Row requests for the table are sent for its model.
		this.viewHandle = rootControl;
		this.records = records;

		layoutHelper = new DefaultLayoutHelper(columnCount);
		styleHelper = new StyleHelper(this.tableControl);

		setStyleProvider(new ControlList(columnCount));

		// Starting at -1 makes the first updateVisibleRange that reads any other selected row mark
		// a refresh.
		visibleRows = -1;
		// No current row yet, so highlight checks return false until setCurrentIndex runs.
		currentIndex = Integer.MIN_VALUE;
		previousIndex = 0;

		setScrollOffset(0);
		this.registry.bindItem(rootControl, 0, this.tableControl);
		this.displayMode = GuiEnums.ScopeType.COLUMN;
		// initColumns needs records set first; it fills columns and columnIndexes, which
		// refreshPage reads.
		initColumns();

		lastView = null;
		lastStamp = -1;
		// A pending refresh makes the first flushDirty do a full refreshPage.
		setRefreshPending(true);
		initialized = false;
		dirtyIndices = new ArrayList<Integer>();

		// Bit 0x20 of alignment switches the table option: 0x21 turns it on, 0x01 turns it off.
		ViewUtils.setTableOption(tableControl, (alignment & 0x20) > 0);
	}

	/**
	 * Assigns a column number to every visible record and creates the
	 * per-column editor lists.
	 */
	private void initColumns() {
		columnIndexes = new int[records.size()];
		itemMap = new Hashtable();

		maxColumnIndex = -1;
		// Example: records hidden, visible, visible give states -1, 0, 1, columnIndexes starting
		// 1, 2, and columnCount 2. maxColumnIndex ends as the largest getIndex() - 1 among the
		// visible records, or stays -1 when none is visible.
		for (int item = 0; item < records.size(); item++) {
			Control control = records.get(item);
			int columnIndex = isVisibleRecord(control) ? columnCount : -1;
			itemMap.put(control, new ColumnState(columnIndex));
			if (isVisibleRecord(control)) {
				columnIndexes[columnCount++] = item;
				int order = control.getIndex() - 1;
				if (order > maxColumnIndex)
					maxColumnIndex = order;
			}
		}

		// one list of editors per visible column
		columns = (ArrayList<ManagedComponent>[]) new ArrayList[columnCount];
		for (int i = 0; i < columns.length; i++)
			columns[i] = new ArrayList<ManagedComponent>();

		// initialize the editor
		editor = createEditor();
	}

	private boolean isVisibleRecord(Control record) {
		return !ControlViewUtils.isHidden(record);
	}

	// apply changes to all cells
	public void refreshPage() {
		// The table flag is set once, on the first page refresh.
		if (!initialized) {
			ViewUtils.setTableFlag(getTableControl(), true);
			initialized = true;
		}

		int firstRow = tableControl.getTopIndex();
		int rowCount = getColumnCount();
		int lastRow = getLastIndex();
		Logger.getLogger().debug("TableManager::refreshPage CALLED!!! topIndex=%d count=%d lastIndex=%d", firstRow, rowCount,lastRow);

		resetCache();

		// release the editors of the rows past the end of the data
		for (int row = firstRow; row <= lastRow; row++) {
			if (row >= rowCount) {
				for (int col = 0; col < columnCount; col++) {
					// Editor lists are indexed from the top row: with top 10, row 12 reads entry 2
					// of each column list. Clearing the owner detaches that editor from its cell,
					// and lists shorter than the offset are skipped.
					int offset = row - firstRow;
					if (columns[col].size() > offset) {
						ManagedComponent cell = columns[col].get(offset);
						if (cell != null)
							cell.owner = null;
					}
				}
			}
		}

		// The whole page is redrawn below, so the per-row marks are dropped.
		setRefreshPending(false);
		dirtyIndices.clear();

		getTableControl().getAdapter().notifyDataSetChanged();
		// Runs after notifyDataSetChanged, so focus goes to the view now bound to the saved cell.
		restoreFocus();
	}

	/**
	 * Reads the focus key from the parent view's tag and resolves it through the registry by model
	 * and row. Focus is requested only for a BaseControl owned by this handler whose list item
	 * view exists and is not already focused.
	 */
	public void restoreFocus() {
		ControlKey fc = ((ViewTag) ControlViewUtils.getParentView(tableControl).getTag()).getFocusKey();
		if (fc != null && fc.getModel() != null) {
			BaseControl savedFocus = null;
			Object value = registry.getValue(fc.getModel(), fc.getIndex());
			if (value instanceof BaseControl)
				savedFocus = (BaseControl) value;
	
			if (savedFocus != null && savedFocus.getContainer() == this) {
				View v = savedFocus.getListItemView();
				if (v != null && !v.isFocused())
					ControlViewUtils.requestFocusSafe(v);
			}
		}
	}


	/**
	 * Uses the same lookup as restoreFocus; returns null when there is no key, no model, or a
	 * value that is not a BaseControl.
	 */
	public BaseControl getFocusedCell() {
		ControlKey fc = ((ViewTag) ControlViewUtils.getParentView(tableControl).getTag()).getFocusKey();
		if (fc != null && fc.getModel() != null) {
			Object value = registry.getValue(fc.getModel(), fc.getIndex());
			if (value instanceof BaseControl)
				return (BaseControl) value;
		}
		return null;
	}

	/**
	 * Does nothing unless the editor's view has focus. A current row must exist then; it is stored
	 * on the editor and in the view's registry key, so restoreFocus finds the cell at that row.
	 */
	public void saveFocus() {
		if (editor != null) {
			View v = editor.getView();
			if (v == null || !v.isFocused())
				return;

			GeneralUtils.assertTrue(!hasNoCurrent());
			editor.stateFlags = currentIndex;
			ControlKey fc = registry.findInfo(v);
			if (fc != null)
				fc.setIndex(currentIndex);
		}
	}

	protected ArrayList<Integer> dirtyIndices;

	/**
	 * Keeps each row only once.
	 */
	@Override
	public void addDirtyIndex(int index) {
		if (!dirtyIndices.contains(index))
			dirtyIndices.add(index);
	}

	/**
	 * A pending refresh or fullRefresh redraws the whole page and returns. Otherwise each dirty
	 * row on screen is rebound, and then pendingUpdate is posted; with no row set, that post only
	 * marks the adapter idle.
	 */
	public void flushDirty(boolean fullRefresh) {
		if (isRefreshPending() || fullRefresh) {
			refreshPage();
			return;
		}

		if (dirtyIndices.size() > 0)
			resetCache();

		for (Integer index: dirtyIndices)
			refreshItemView(index);

		if (dirtyIndices.size() > 0)
			pendingUpdate.post();

		dirtyIndices.clear();
	}

	protected abstract int getColumnCount();

	protected abstract int getLastIndex();

	public abstract void onRowAdded(int row);

	public abstract void onRowRemoved(int row);

	public void onPageChanged(int page) {
	}

	/**
	 * Valid rows run from 0 to itemsCount - 1; with 5 items, row 5 is rejected.
	 */
	protected boolean isValidIndex(int row) {
		return row < tableControl.getItemsCount() && row >= 0;
	}

	@Override
	public int getVisibleCount() {
		return tableControl.getTopIndex();
	}

	@Override
	public int getSelectedOffset() {
		// Selected row relative to topOffset, e.g. row 12 with offset 10 gives 2.
		return tableControl.selectedRow - tableControl.topOffset;
	}

	/**
	 * Marks a full refresh before the onPageChanged hook runs.
	 */
	public void setPageIndex(int page) {
		this.pageIndex = page;
		setRefreshPending(true);
		onPageChanged(page);
	}

	/**
	 * Stores row as the header offset and as the selected row, holds the table in its updating
	 * state and redraws. updateVisibleRange then ends the updating state, or flushes a deferred
	 * update, and rechecks the visible rows.
	 */
	public void setScrollPosition(int row) {
		headerOffset = row;
		tableControl.setUpdating(true);
		tableControl.selectedRow = row;
		getTableControl().getAdapter().notifyDataSetChanged();
		updateVisibleRange();
	}

	public void setScrollOffset(int scrollOffset) {
		this.scrollOffset = scrollOffset;
		tableControl.setScrollBase(this.scrollOffset);
		setRefreshPending(true);
	}

	@Override
	public int getScrollOffset() {
		return scrollOffset;
	}

	public int getHeaderHeight() {
		return tableControl.getTableHeaderLayout().getHeight() + headerOffset + 0;
	}

	public ArrayList<ColumnBase> getCells() {
		return getStyleProvider().getControls();
	}

	public TableColumn getCellAt(int column) {
		return (TableColumn) getStyleProvider().getAt(column);
	}

	/**
	 * Registers the new column in the style provider at its position; the edit mode comes from the
	 * table.
	 */
	public TableColumn createCell(Control control, int column) {
		TableColumn cell = new TableColumn(this, control, column);
		getStyleProvider().setAt(cell, column, tableControl.isEditable());
		return (TableColumn) cell;
	}

	public void layoutRect(int width, int height, Rect bounds) {
		layoutHelper.distributeSpace(tableControl, getStyleProvider().getControls(), width, height, bounds, true, maxColumnIndex);
	}

	/**
	 * Translates a column id to its position in the style provider; a negative row or a negative
	 * position yields zero bounds without asking the table.
	 */
	public Bounds getCellBounds(int column, int row) {
		int index = getStyleProvider().indexOfColumn(column);
		Bounds bounds = new Bounds(0, 0, 0, 0);
		return row >= 0 && index >= 0 ? tableControl.getCellBounds(index, row) : bounds;
	}

	public TableControl getTableControl() {
		return tableControl;
	}

	/**
	 * Clears the dirty flag of every row that has built cells; currentIndex is left as it is.
	 */
	public void clearSelection() {
		for (int i = 0; i < tableControl.getItemsCount(); i++) {
			TableItem item = tableControl.getItem(i);
			if (item.items != null)
				item.dirty = false;
		}
	}

	/**
	 * Reapplies the image of each built cell control, then redraws the page.
	 */
	public void refreshAll() {
		for (int i = 0; i < tableControl.getItemsCount(); i++) {
			TableItem item = tableControl.getItem(i);
			if (item.items != null) {
				for (CellItem cell: item.items) {
					if (cell instanceof BaseControl)
						((BaseControl) cell).applyImage();
				}
			}
		}

		refreshPage();
	}

	public void refreshHighlight() {
		for (int i = 0; i < tableControl.getItemsCount(); i++) {
			// The flag is false only for the current row in HIGHLIGHT_BACKGROUND_CONTROLS mode;
			// every other row, and every row in any other mode, gets true.
			boolean selected = i != currentIndex ||
				getHighlightMode() != GuiEnums.HighlightMode.HIGHLIGHT_BACKGROUND_CONTROLS;

			TableItem item = tableControl.getItem(i);
			if (item.items != null) {
				for (CellItem cell: item.items) {
					if (cell instanceof BaseControl)
						((BaseControl) cell).applyColors(selected);
				}
			}
		}

		refreshPage();
	}

	public ArrayList<Control> getRecords() {
		return records;
	}
	
	/**
	 * The record must be one of the records given at construction, since only those have a
	 * ColumnState.
	 */
	public void setRecordColumn(Control record, int column) {
		ColumnState state = (ColumnState) itemMap.get(record);
		state.columnIndex = column;
	}

	/**
	 * A color that converts to 0 turns row colors off (see hasRowColors); the table background is
	 * updated at once.
	 */
	public void setNormalBackground(MgColor normalBackground) {
		this.normalBackground = ViewUtils.toColorInt(normalBackground, false);
		this.normalAlpha = normalBackground.getAlpha();
		getTableControl().updateBackground();
	}

	private int maxColumnIndex;
	private boolean initialized;

	/**
	 * Returns false without work when there are no columns, the first column is null, or a call is
	 * already running. Otherwise it ends the table's updating state, flushing a deferred update if
	 * one is queued, and compares the selected row to visibleRows. A change stores the new row,
	 * marks a full refresh and returns true.
	 */
	public boolean updateVisibleRange() {
		if (getStyleProvider().getCount() == 0)
			return false;

		if (getStyleProvider().getControls().get(0) == null)
			return false;

		if (updating) {
			return false;
		}
		updating = true;

		if (tableControl.deferredUpdate)
			tableControl.flushUpdate();
		else
			tableControl.setUpdating(false);

		int top = tableControl.getSelectedRow();

		boolean updated = false;
		if (top != visibleRows) {
			setRefreshPending(true);
			visibleRows = top;
			updated = true;
		}

		updating = false;
		return updated;
	}

	public void onScrollBegin(int x, int y) {
		GeneralUtils.assertTrue(false);
	}

	public void onScrollEnd(int x, int y) {
		GeneralUtils.assertTrue(false);
	}

	private boolean hasNoCurrent() {
		return currentIndex == Integer.MIN_VALUE;
	}

	private boolean isHighlightBackground() {
		return (getHighlightMode() == GuiEnums.HighlightMode.HIGHLIGHT_BACKGROUND) || (getHighlightMode() == GuiEnums.HighlightMode.HIGHLIGHT_BACKGROUND_CONTROLS);
	}

	/**
	 * Builds the cell controls of row index from every record. The column is getIndex() - 1, so
	 * record indexes must run from 1 to the style provider's count. Dashed lines are skipped;
	 * every other cell is registered under (record, row) and added to the row list and to its
	 * column's list.
	 */
	public void buildColumns(int index) {
		TableRowList tableRows[] = new TableRowList[getStyleProvider().getCount()];
		for (int i = 0; i < getStyleProvider().getCount(); i++)
			tableRows[i] = new TableRowList();

		TableRowList rows = new TableRowList();
		for (int item = 0; item < records.size(); item++) {
			Control rec = records.get(item);
			int column = rec.getIndex() - 1;

			BaseControl cell = BaseControl.create(rec.getCreateType(), rec, tableControl, index, column);
			if (cell instanceof DashedLineControl)
				continue;

			registry.setValue(rec, index, cell);
			rows.add(cell);
			tableRows[column].add(cell);
		}

		// Marking the row loaded lets bindItemView bind it.
		rows.index = index;
		rows.loaded = true;

		// The table is grown when it has no item at index yet.
		if (tableControl.getItemsCount() <= index)
			tableControl.ensureItemCount(index);
		tableControl.getItem(index).items = rows;

		// The adapter receives the row on the UI thread through pendingUpdate.
		pendingUpdate.setItem(rows);
		pendingUpdate.post();
	}

	/**
	 * Selectable rows use normalBackground, and other rows use the table background. A table
	 * background that is not fully opaque forces 0, meaning no row color. With checkFocus set, the
	 * current row in a background highlight mode takes the highlight color.
	 */
	protected int getItemBackground(int row, boolean checkFocus) {
		int result = isSelectableAt(row) ? normalBackground : ViewUtils.toColorInt(tableControl.getBackground(), true);
		if (tableControl.getBackground() != null && tableControl.getBackground().getAlpha() != 255)
			result = 0;

		if (checkFocus && isCurrentIndex(row) && isHighlightBackground())
			result = styleHelper.getHighlightColor();

		return result;
	}

	/**
	 * Follows the same cases as getItemBackground: normalAlpha for selectable rows, the table
	 * background's alpha otherwise (255 when there is no background), and highlightAlpha for the
	 * focused current row.
	 */
	protected int getItemAlpha(int row, boolean checkFocus) {
		int result = 255;
		if (isSelectableAt(row))
			result = normalAlpha;
		else {
			if (tableControl.getBackground() != null)
				result = tableControl.getBackground().getAlpha();
		}

		if (checkFocus && isCurrentIndex(row) && isHighlightBackground())
			result = highlightAlpha;

		return result;
	}

	/**
	 * Foreground of a cell control: grey when disabled, the selected color when the
	 * row is highlighted with its controls and the control is not being edited.
	 */
	public int getCellForeground(BaseControl control, boolean highlighted, View view) {
		int color = ViewUtils.toColorInt(control.getForeground(), false);
		int result = !control.isEnabled() ? 0xFF888888 : color;
		// Disabled controls get 0xFF888888. The selected color applies only to editable or
		// focusable models, and not to the focused cell while it is editing.
		return highlighted && getHighlightMode() == GuiEnums.HighlightMode.HIGHLIGHT_BACKGROUND_CONTROLS
				&& (control.getModel().isEditable() || control.getModel().isFocusable())
				&& (control != getFocusedCell() || !control.isEditing()) ? styleHelper.getSelectedColor() : result;
	}

	/**
	 * Foreground color of a cell (the same as getCellForeground).
	 */
	public int getCellColor(BaseControl control, boolean highlighted, View view) {
		return getCellForeground(control, highlighted, view);
	}

	/**
	 * Needs the TABLE scope and a row background, so with normalBackground 0 it is false in any
	 * scope.
	 */
	public boolean isTableMode() {
		return displayMode == GuiEnums.ScopeType.TABLE && normalBackground != 0;
	}

	protected boolean isCurrentIndex(int index) {
		if (hasNoCurrent())
			return false;
		return index == currentIndex;
	}

	/**
	 * Creates the editor when needed and stores it on the parent view's tag. When the editor's
	 * view is registered to a model with the same id, that view is reused; otherwise attachEditor
	 * builds a new one. Selection controls are flagged for refresh when a combo box view is
	 * involved or the view was rebuilt. The row is marked dirty and the editor's view is returned,
	 * or null when there is no editor.
	 */
	public View prepareEditor(BaseControl control) {
		GeneralUtils.assertTrue(control.isInTable());
		if (editor == null)
			editor = createEditor();
		((ViewTag) ControlViewUtils.getParentView(tableControl).getTag()).editor = editor;
		if (editor != null) {
			View view = editor.getView();
			boolean sameModel = false;
			if (view != null) {
				ControlKey key = registry.findInfo(view);
				if (key != null && key.getModel().getId() == control.getModel().getId())
					sameModel = true;
			}
			boolean isSelection = control instanceof SelectionControl;
			if (isSelection && view instanceof MgComboBox)
				((SelectionControl) control).setRefreshNeeded(true);
			attachEditor(control, editor, !sameModel, true);
			if (!sameModel && isSelection)
				((SelectionControl) control).setRefreshNeeded(true);
			View newView = editor.getView();
			if (isSelection && newView instanceof MgComboBox)
				((SelectionControl) control).setRefreshNeeded(true);
			addDirtyIndex(control.getRow());
			return editor.getView();
		}
		return null;
	}

	/**
	 * Reuses the component's view unless createView is set. The control's layout item must be a
	 * FieldRef: it gives the column info and becomes the owner, and the row goes into stateFlags.
	 * A view that is not in place is detached after binding, and a new view is initialized last,
	 * once it is bound.
	 */
	public void attachEditor(BaseControl control, ManagedComponent component, boolean createView, boolean inPlace) {
		View view;
		if (createView)
			view = createView(control.getModel());
		else
			view = component.getView();
		ControlDataStore.getInstance().bindItem(control.getModel(), control.getRow(), view);
		int row = control.getRow();
		component.setColumnInfo(getStyleProvider().getColumnInfo(((FieldRef) control.getLayoutItem()).getItemIndex()));
		component.owner = (ComponentOwner) control.getLayoutItem();
		component.setView(view);
		component.stateFlags = row;
		control.bindView(view, isCurrentIndex(row), inPlace);
		if (!inPlace)
			component.detach();
		if (createView)
			control.initView(view);
	}

	/**
	 * The selected color also becomes the frame color; the current row, if there is one, is marked
	 * dirty so that the next flushDirty redraws it.
	 */
	public void setSelectedColor(MgColor controlSelectedColor) {
		styleHelper.setSelectedColor(ViewUtils.toColorInt(controlSelectedColor, false));
		selectedAlpha = controlSelectedColor.getAlpha();
		highlightColor = styleHelper.getSelectedColor();

		if (!hasNoCurrent())
			addDirtyIndex(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Marks the old and new current rows dirty and invalidates their child views when they are on
	 * screen. On screen here means strictly after the first visible position and before first +
	 * visibleRows: with first 10 and visibleRows 5, row 12 invalidates child 2, but row 10
	 * invalidates nothing. Passing Integer.MIN_VALUE clears the current row without marking it and
	 * makes the next call skip the previous row.
	 */
	@Override
	public void setCurrentIndex(int index) {
		currentIndex = index;
		if (previousIndex != Integer.MIN_VALUE) {
			if (!dirtyIndices.contains(previousIndex))
				dirtyIndices.add(previousIndex);
		}

		if (!hasNoCurrent())
			dirtyIndices.add(index);

		int topIndex = getTableControl().getListView().getFirstVisiblePosition();

		// refresh only affected items
		if (index > topIndex && index < visibleRows + topIndex) {
			View v = getTableControl().getListView().getChildAt(index - topIndex);
			if (v != null)
				v.invalidate();
		}

		if (previousIndex > topIndex && previousIndex < visibleRows + topIndex) {
			View v = getTableControl().getListView().getChildAt(previousIndex - topIndex);
			if (v != null)
				v.invalidate();
		}
		previousIndex = index;
	}

	public void setDisplayMode(int displayMode) {
		GuiEnums.ScopeType scope = GuiEnums.ScopeType.fromValue(displayMode);
		if (scope != this.displayMode) {
			this.displayMode = scope;
		}
	}

	/**
	 * Acts only on valid rows: their cells are released through clearItem and the row's cell list
	 * is dropped.
	 */
	public void clearItemData(int i) {
		if (isValidIndex(i)) {
			TableItem tableItem = getTableControl().getItem(i);
			clearItem(tableItem);
			tableItem.items = null;
		}
	}

	public void setItemActivated(int index, boolean activate) {
		if (isValidIndex(index)) {
			TableItem item = getTableControl().getItem(index);
			setItemActivatedState(item, activate);
		}
	}

	/**
	 * Every cell must be a BaseControl; each is registered before the row list is removed from the
	 * table. Rows without cells are ignored.
	 */
	public void clearItem(TableItem item) {
		TableRowList list = item.items;
		if (list == null)
			return;

		for (CellItem cell: list) {
			((BaseControl)cell).register();
		}

		getTableControl().removeRows(list);
	}

	public void setItemActivatedState(TableItem item, boolean activate) {
		TableRowList list = item.items;
		if (list == null)
			return;

		for (CellItem cell: list) {
			cell.setActivated(activate);
		}
	}

	/**
	 * Binds only rows that the adapter holds and that are loaded (buildColumns sets loaded).
	 */
	void bindItemView(View view, int index) {
		if (index >= tableControl.getAdapter().getCount())
			return;

		TableRowList item = (TableRowList)tableControl.getAdapter().getItem(index);
		if (!item.loaded)
			return;

		tableControl.getAdapter().bindView(index, (RelativeLayout) view, item);
	}

	public void markItemDirty(int row) {
		if (isValidIndex(row))
			getTableControl().getItem(row).dirty = true;
	}

	/**
	 * Converts the data row to a child position of the list: with first visible 20, row 23 binds
	 * child 3, and rows off screen are skipped.
	 */
	public void refreshItemView(int index) {
		if (isValidIndex(index)) {
			TableItem item = getTableControl().getItem(index);
			int position = index - tableControl.getListView().getFirstVisiblePosition();
			if (position >= 0 && position < tableControl.getListView().getChildCount())
				bindItemView(tableControl.getListView().getChildAt(position), index);
		}
	}

	public void setHighlightColor(MgColor highlightColor) {
		styleHelper.setHighlightColor(ViewUtils.toColorInt(highlightColor, false));
		this.highlightAlpha = highlightColor.getAlpha();
	}

	/**
	 * The target index is read before removal, so first lands after second when it came before it,
	 * and before second otherwise: [A,B,C] with A,C gives [B,C,A], and with C,A gives [C,A,B]. All
	 * cells are then gathered in the new column order and passed to Log.updateOrder; a failure is
	 * printed and the new order is kept.
	 */
	public void swapCells(TableColumn firstCell, TableColumn secondCell) {
		int index = getStyleProvider().getControls().indexOf(secondCell);
		getStyleProvider().getControls().remove(firstCell);
		getStyleProvider().getControls().add(index, firstCell);
		ArrayList<Control> controls = new ArrayList<Control>();
		for (ColumnBase column_: getStyleProvider().getControls()) {
			TableColumn column = (TableColumn)column_;

			for (Control control: column.getCells())
				controls.add(control);
		}

		try {
			Log.updateOrder(this.rootControl, controls);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	@Override
	public void release() {
		// Each column is sorted before the base class releases the handler.
		for (int i = 0; i < getStyleProvider().getCount(); i++) {
			TableColumn cell = (TableColumn)getStyleProvider().getControls().get(i);
			cell.sortColumn();
		}

		super.release();
	}

	private void resetCache() {
	}

	private ManagedComponent createEditor() {
		return null;
	}

	// --- row styles read by the table adapter ---

	/**
	 * Background of a row with its alpha, or null when the row has no background of its own.
	 */
	public Integer getRowColor(int row, boolean checkFocus) {
		int color = getItemBackground(row, checkFocus);
		if (color == 0)
			return null;
		int alpha = getItemAlpha(row, checkFocus);
		// The computed alpha replaces the color's own: color 0xFF336699 with alpha 128 gives
		// 0x80336699.
		return android.graphics.Color.argb(alpha, android.graphics.Color.red(color),
				android.graphics.Color.green(color), android.graphics.Color.blue(color));
	}

	/**
	 * Text color of a row: the selected color for the highlighted row when its controls are
	 * highlighted too, else the table's text color.
	 */
	public Integer getRowForegroundColor(int row, boolean checkFocus) {
		// Only the focused current row gets selectedAlpha with the selected color's RGB.
		if (checkFocus && isCurrentIndex(row)
				&& getHighlightMode() == GuiEnums.HighlightMode.HIGHLIGHT_BACKGROUND_CONTROLS)
			return android.graphics.Color.argb(selectedAlpha, android.graphics.Color.red(styleHelper.getSelectedColor()),
					android.graphics.Color.green(styleHelper.getSelectedColor()),
					android.graphics.Color.blue(styleHelper.getSelectedColor()));
		return textColor;
	}

	/**
	 * Color of the frame drawn around the highlighted row.
	 */
	public int getFrameColor() {
		return highlightColor;
	}

	/**
	 * True when the row is the current row and the table highlights it.
	 */
	public boolean isRowHighlighted(int row) {
		return getHighlightMode() != GuiEnums.HighlightMode.HIGHLIGHT_NONE && isCurrentIndex(row);
	}

	/**
	 * True when the rows have a background of their own.
	 */
	public boolean hasRowColors() {
		return normalBackground != 0;
	}

	/**
	 * True when the first row of the data is loaded (nothing more above).
	 */
	public boolean isFirstRowLoaded() {
		// An empty table counts as loaded.
		if (tableControl.getItemsCount() == 0)
			return true;
		TableItem first = tableControl.getItem(0);
		return first != null && first.loaded;
	}

	/**
	 * True when the last row of the data is loaded (nothing more below): the table's last row is
	 * there and the data view of its task holds the last record.
	 */
	public boolean isLastRowLoaded() {
		// With no rows the result follows canLoadMoreRows. Otherwise the last row must be loaded
		// and viewHandle's task data view must have no records after it; viewHandle is the root
		// control from the constructor and must be a ControlBase.
		int count = tableControl.getItemsCount();
		if (count == 0)
			return !tableControl.canLoadMoreRows;
		TableItem last = tableControl.getItem(count - 1);
		return last != null && last.loaded && !((ControlBase) viewHandle).getTask().getDataView().hasRecordsAfter();
	}

	/**
	 * The control being edited in the table, or null.
	 */
	public BaseControl getCurrentControl() {
		return getFocusedCell();
	}

	public BaseControl getEditedControl() {
		return getFocusedCell();
	}

	public TableColumn getColumn(int column) {
		return getCellAt(column);
	}

	/**
	 * The list stopped scrolling: the visible rows are worked out again.
	 */
	public void refreshScrollState() {
		updateVisibleRange();
	}

	/**
	 * Builds the editor view for a model control through the handler of the table.
	 */
	public View createView(Control model) {
		return createChild(model);
	}

	public void onLayoutChanged(boolean horizontal) {
	}
}
