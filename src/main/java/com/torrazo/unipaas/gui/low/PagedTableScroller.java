/*
 * Drives a table whose rows are loaded from the runtime page by page. ScrollHandler messages (what
 * 255, arg1 a first-visible index, obj a scroll direction) ask Bridge.requestRows for rows when
 * canLoadUpTo finds a missing or unloaded row in range. updateVisibleRange, onItemBound and the
 * row add and remove callbacks keep the row count, page index and refresh flag in step with the
 * TableControl. A swipe-to-refresh queues an internal runtime event. The loading, visibleFlag and
 * pagingRequested flags are shared by these paths; hasNoCurrent copies visibleFlag into loading
 * and reports whether it changed.
 */
package com.torrazo.unipaas.gui.low;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrazo.common.enums.RecordPosition;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableItem;
import com.torrazo.core.R;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.Argument;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.events.Event2;
import com.torrazo.unipaas.Bridge;
import com.torrazo.unipaas.gui.EditValue;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.data.PackedDecimal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PagedTableScroller extends AbstractTableHandler {

    /**
     * Holds the table only weakly, so a queued message does not keep the table reachable; once the
     * table is collected, its messages are ignored.
     */
    public static class ScrollHandler extends Handler
    {
        private final WeakReference<PagedTableScroller> owner;

        public ScrollHandler(PagedTableScroller table)
        {
            owner = new WeakReference<>(table);
        }

        @Override
        public void dispatchMessage(Message msg)
        {
            PagedTableScroller owner = this.owner.get();
            // Messages other than 255, and ranges that are already fully loaded, are dropped
            // without a request.
            if (owner == null || msg.what != 255 || !owner.canLoadUpTo(msg.arg1))
                return;

            int firstVisibleIndex = msg.arg1;
            GuiEnums.ScrollDirection scrollDirection = (GuiEnums.ScrollDirection) msg.obj;
            // A forward scroll starts the request one row past the list's first visible position
            // rather than at arg1; a first visible position of 10 gives a start of 11.
            if(scrollDirection == GuiEnums.ScrollDirection.SCROLL_FORWARD) {
                firstVisibleIndex = owner.getTableControl().getListView().getFirstVisiblePosition() + 1;
            }

            // The text being edited in this table, if any, goes with the request.
            EditValue touchedEdit = owner.getTouchedItem();
            Bridge.requestRows(owner.viewHandle, firstVisibleIndex, false, touchedEdit);
        }
    }

    /**
     * loading starts true but the constructor sets it false; after that it follows visibleFlag
     * through setVisibleFlag and hasNoCurrent.
     */
    protected boolean loading = true;
    protected boolean pagingRequested;
    protected boolean visibleFlag;

    private final ScrollHandler scrollHandler = new ScrollHandler(this);

    public PagedTableScroller(TableControl tableControl, Control tableModel, ArrayList<Control> children, int maxPageSize, int minPageSize)
    {
        super(tableControl, tableModel, children, maxPageSize, minPageSize);
        loading = false;
        visibleFlag = false;

        pagingRequested = false;
        final TableControl tableControl2 = tableControl;

        // The table layout must contain a SwipeRefreshLayout with id swipe_refresh_layout; if
        // findViewById finds none, setting the listener throws.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)tableControl.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    // The spinner is stopped at once, and the reload runs later through the
                    // runtime's event queue.
                    swipeRefreshLayout.setRefreshing(false);

                    ControlKey bindingRef = ControlDataStore.getInstance().findInfo(tableControl2);

                    Event2 event = new Event2((FormControl) bindingRef.getModel());
                    // Internal event 295 is forced and carries one argument: "-A" followed by the
                    // hex of a packed decimal holding FIRST_RECORD's value minus one.
                    event.setInternalEvent(295);
                    event.setForced(true);

                    ArgumentList list = new ArgumentList();
                    Argument arg = new Argument();
                    PackedDecimal pack = new PackedDecimal();
                    pack.setInt(RecordPosition.FIRST_RECORD.getValue() - 1);
                    arg.parseDescriptor("-A" + pack.toHex());
                    list.addArgument(arg);
                    event.setArguments(list);

                    ClientContext.getInstance().getEventsManager().addEvent(event);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }

    public boolean resetCache() {
        return loading;
    }

    /**
     * Setting the flag true also sets loading. Setting it false leaves loading alone until
     * hasNoCurrent copies the flag across.
     */
    public void setVisibleFlag(boolean visible) {
        this.visibleFlag = visible;
        if (this.visibleFlag)
            loading = visible;
    }

    protected boolean hasNoCurrent() {
        // Returns true only when loading changed. For example, loading true with visibleFlag false
        // makes loading false and returns true.
        boolean prevStateLoading = loading;
        loading = visibleFlag;
        return prevStateLoading != loading;
    }

    public boolean isHighlightBackground() {
        return pagingRequested;
    }

    public void setPagingRequested(boolean paging) {
        this.pagingRequested = paging;
    }

    private EditValue getTouchedItem() {
        // Returns null unless the control bound in the parent form's tag has a BaseControl value
        // whose container is this table and is a text control. In that case its current text is
        // captured with the row index.
        View form = ControlViewUtils.findParentForm(tableControl);
        if (form == null) return null;

        ViewTag tag = (ViewTag) form.getTag();
        ControlKey bindingRef = tag.getControlKey();
        if (bindingRef == null || bindingRef.getModel() == null)
            return null;

        Object item = registry.getValue(bindingRef.getModel(),bindingRef.getIndex());
        BaseControl itemSettings = null;
        if (item instanceof BaseControl) {
            itemSettings = (BaseControl) item;
        }
        if (itemSettings == null || itemSettings.getContainer() != this) return null;

        Control _editControl = bindingRef.getModel();
        EditValue touchedEdit = null;
        if (_editControl.isText()) {
            touchedEdit = new EditValue(_editControl, bindingRef.getIndex(), itemSettings.getText());
        }
        return touchedEdit;
    }

    public boolean canLoadUpTo(int firstVisibleIndex) {
        // Example: index 5 with firstVisible 0 gives a limit of 5+1+0+1 = 7, so rows 5 and 6 are
        // checked. firstVisible 3 gives 9, so rows 5 to 8 are checked. When paging is requested,
        // the limit is capped at pageSize.
        int i = firstVisibleIndex + 1 + this.firstVisible;
        if (this.firstVisible == 0) {
            i++;
        }
        if (this.pagingRequested) {
            i = Math.min(this.pageSize, i);
        }
        while (firstVisibleIndex < i) {
            // The first invalid, empty or unloaded row means rows must be fetched; only a fully
            // loaded range returns false.
            if (!isValidIndex(firstVisibleIndex)) {
                return true;
            }
            TableItem columnModel = this.tableControl.getRow(firstVisibleIndex);
            if (columnModel == null || columnModel.data == null) {
                return true;
            }
            if (!columnModel.loaded) {
                return true;
            }
            firstVisibleIndex++;
        }
        return false;
    }

    public ScrollHandler createEditor() {
            return scrollHandler;
    }

    public int initColumns() {
        // Returns the TableControl's record count, which onItemBound compares with the new total.
        return tableControl.getRecordsCount();
    }

    public void selectItem(int i) {
        // Passes the count to onItemUnbound, which sets the table's item count to it.
        onItemUnbound(i);
    }

    @Override
    public void onItemUnbound(int selectedRow) {
        tableControl.setItemsCount(selectedRow);
    }

    @Override
    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
        this.tableControl.setRows(rowCount, true);
    }

    @Override
    public boolean updateVisibleRange() {
        boolean validUpdate = super.updateVisibleRange();

        if (validUpdate) {
            // updating stays true while the first-visible notice and the row request go out, and
            // is cleared afterwards.
            updating = true;

            // hasNoCurrent runs only while visibleFlag is false and makes loading match it. When
            // loading changed, the table is moved back to row 0.
            if (!visibleFlag && hasNoCurrent()) {
                if (loading && tableControl.getRecordsCount() > 0) {
                    tableControl.scrollToRow(0);
                } else {
                    tableControl.jumpToRow(0);
                    pageIndex = -1;
                    setPageIndex(0);
                }
            }

            Bridge.notifyFirstVisible(viewHandle, firstVisible);

            int currentVisibleRow = tableControl.getTopIndex();
            // Requests rows starting at the first row the list shows, clamped so the start is never negative.
            Bridge.requestRows(viewHandle, Math.max(currentVisibleRow, 0), true, null);

            updating = false;
        }
        return validUpdate;
    }

    protected boolean isPagingRange(int pageSize) {
        // Paging applies only when not loading, paging was requested and the page is smaller than
        // firstVisible + 1. pageSize 20 with firstVisible 25 qualifies; with firstVisible 19 it
        // does not.
        return !loading && pagingRequested && pageSize < 1 + firstVisible;
    }

    @Override
    public void onItemBound(int totalCount) {
        // A changed total marks a refresh before pageSize is replaced.
        if (pageSize != totalCount)
            setRefreshPending(true);

        pageSize = totalCount;
        boolean currentChanged = false;
        // columnCount holds the table's record count as read before either selectItem call.
        int columnCount = initColumns();
        if (totalCount != 0) {
            currentChanged = hasNoCurrent();
            // When loading is off and hasNoCurrent changed it, the page index is cleared to -1;
            // page 0 is selected only after the item count has been set.
            if (!loading && currentChanged) {
                pageIndex = -1;
                if (tableControl.getRecordsCount() < 2) {
                    selectItem(totalCount);

                }
            }
        }
        if (columnCount != totalCount || currentChanged) {
            setRefreshPending(true);
        }
        // The item count is always set to the new total, even when it is zero.
        selectItem(totalCount);

        if (!loading && currentChanged) {
            setPageIndex(0);
        }
    }

    @Override
    protected int getLastIndex() {
        // Example: 12 visible rows starting at firstVisible 30 give a last index of 41.
        return tableControl.getVisibleCount() + firstVisible - 1;
    }

    @Override
    protected int getColumnCount() {
        int ext;
        int totalCount = tableControl.getItemsCount();
        // Within the paging range the count is one past the page size, so pageSize 20 gives 21;
        // otherwise the table's item count is used.
        if (!isPagingRange((int) pageSize)) {
            ext = totalCount;
        } else {
            ext = ((int) pageSize) + 1;
        }

        return ext;
    }

    @Override
    public boolean isSelectableAt(int i) {
        // Only odd positions in table mode are selectable: 3 is, while 4 and every index outside
        // table mode are not.
        if (!isTableMode() || i % 2 != 1) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isCurrentIndex(int ecommandId) {
        return super.isCurrentIndex(ecommandId);
    }

    /**
     * A row was inserted: the table gets one more row and the row is drawn again.
     */
    @Override
    public void onRowAdded(int row) {
        // Example: rowCount 10 becomes 11 and the table's rows are set to 11 before the new row is
        // marked dirty.
        setRowCount(rowCount + 1);
        addDirtyIndex(row);
        setRefreshPending(true);
    }

    /**
     * A row was removed: its data is dropped and the table gets one row less.
     */
    @Override
    public void onRowRemoved(int row) {
        clearItemData(row);
        // The count never drops below zero: rowCount 0 stays 0.
        setRowCount(Math.max(0, rowCount - 1));
        setRefreshPending(true);
    }

    public int getRowBackground(int prevIndex, boolean z) {
        return super.getItemBackground(prevIndex, z);
    }

    public int getRowAlpha(int prevIndex, boolean z) {
        return super.getItemAlpha(prevIndex, z);
    }

}
