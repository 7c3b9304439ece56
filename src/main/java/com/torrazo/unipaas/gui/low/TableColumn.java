/*
 * One column of a table control, wrapping a ColumnView that owns the width, resizing, positions,
 * order and the header item. The constructor takes from the table's records the controls that
 * belong to this column and registers each one's position in the column. It then adds the header
 * view to the table control with a ViewTag that points back to this column. Checked state lives in
 * the base control, and changing it through setChecked2 also refreshes the table's columns and
 * adapter. Sort marks are kept on the header item as UP, DOWN or NON; setSortMark also clears the
 * mark on every other column.
 */
package com.torrazo.unipaas.gui.low;

import com.prirara.java.elemnts.ContentAlignmentEnum;
import com.prirara.java.elemnts.Font;
import com.torrazo.controls.Callback;
import com.torrazo.controls.ColumnBase;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableHeaderItem;

import java.util.ArrayList;

public class TableColumn extends BaseControl  implements ColumnBase
{
    private TableControl tableControl;
    private AbstractTableHandler table;
    private ArrayList<com.torrazo.richclient.control.Control> cells;
    public boolean visible2;
    com.torrazo.controls.ColumnView columnView;

    public TableColumn(AbstractTableHandler table, com.torrazo.richclient.control.Control mainCtrl, int columnIndex)
    {
        // The base control is bound to the table's control view, not to a view of its own.
        super(mainCtrl, table.getTableControl());
        int i;
        this.table = table;
        this.cells = new ArrayList<com.torrazo.richclient.control.Control>();
        ArrayList<com.torrazo.richclient.control.Control> records = table.getRecords();
        for (i = 0; i < records.size(); i++) {
            com.torrazo.richclient.control.Control ctrl = records.get(i);
            // Record indexes start at 1 and column indexes at 0, so a record with index 3 belongs
            // to column 2.
            if (ctrl.getIndex() - 1 == columnIndex) {
                this.cells.add(ctrl);
                // The second argument is the cell's position within this column: 0 for the first
                // match, then 1, and so on.
                table.setRecordColumn(ctrl, this.cells.size() - 1);
            }
        }

        this.tableControl = table.getTableControl();
        // Must come before any getHeaderItem call, since that delegates to columnView.
        this.columnView = new com.torrazo.controls.ColumnView(tableControl, columnIndex);
        this.getHeaderItem().tag = new ViewTag();
        ViewTag viewTag = (ViewTag)this.getHeaderItem().tag;
        this.tableControl.addHeaderView(this.getHeaderItem().getView());
         // Links the header's tag to this column, so code holding the header's tag can reach the
         // column.
         viewTag.setColumn(this);
    }

    @Override
    public int getWidth()
    {
        return this.columnView.getWidth();
    }

    @Override
    public void setWidth(int value1, boolean value2)
    {
        this.columnView.setWidth(value1, value2);
    }

    @Override
    public boolean isResizable()
    {
        return this.columnView.isResizable();
    }

    @Override
    public boolean isChecked2()
    {
        return super.isChecked2();
    }

    @Override
    public void setChecked2(boolean value)
    {
        // The table refresh runs only on a real change, while columnView and the base state are
        // set on every call.
        if (this.isChecked2() != value)
        {
            // The base state is set before the refresh so that refreshColumns and the adapter read
            // the new value.
            this.setCheckedRaw(value);
            this.tableControl.refreshColumns();
            this.tableControl.getAdapter().notifyDataSetChanged();
        }
        this.columnView.setChecked2(value);
        super.setChecked2(value);
    }

    @Override
    public int getColumnIndex()
    {
        return this.columnView.getColumnIndex();
    }

    public int getDisplayIndex()
    {
        return this.columnView.getDisplayIndex();
    }

    @Override
    public Callback getHeaderItem()
    {
        return this.columnView.getHeaderItem();
    }

    @Override
    public int getStartX()
    {
        return this.columnView.getStartX();
    }

    @Override
    public int getEndX()
    {
        return this.columnView.getEndX();
    }

    public void resize(int value, boolean value2, boolean value3)
    {
        this.columnView.resize(value, value2, value3);
    }

    public void setResizable(boolean value)
    {
        this.columnView.setResizable(value);
    }

    public void setDisplayIndex(int value)
    {
        this.columnView.setDisplayIndex(value);
    }

    public void setStartX(int value)
    {
        this.columnView.setStartX(value);
    }

    @Override
    public String getText()
    {
        return super.getText();
    }

    @Override
    public void setFont(Font value)
    {
        // The font goes only to the header item; the base control's font is not set.
        this.getHeaderItem().setFont(value);
    }

    @Override
    public void setText(String value)
    {
        super.setText(value);
        // The header gets the base control's text after it is stored, and is skipped while there
        // is no header.
        if (this.getHeaderItem() != null)
            this.getHeaderItem().setText(this.getText());
    }

    @Override
    public void setContentAlignment(ContentAlignmentEnum.ContentAlignment value)
    {
        super.setContentAlignment(value);
        if (this.getHeaderItem() != null)
            this.getHeaderItem().setContentAlignment(value);
    }

    public void setCheckedRaw(boolean value)
    {
        super.setChecked2(value);
    }

    @Override
    public int getOrderIndex()
    {
        return this.columnView.getOrderIndex();
    }

    @Override
    public void setOrderIndex(int value)
    {
        this.columnView.setOrderIndex(value);
    }

    /*
    * remove this column's entry from the control data store
    */
    public void removeFromDataStore()
    {
        ControlDataStore.getInstance().remove(getStoreKey());
    }

    public ArrayList<com.torrazo.richclient.control.Control> getColumnCells()
    {
        return this.cells;
    }

    /*
    * set or remove the sort order mark on the header item according to the input value,
    * and remove the mark from the other columns.
    */
    public void setSortMark(int value)
    {
            // -1 clears the mark, 0 sets UP and 1 sets DOWN. Any other value leaves this column's
            // mark unchanged but still clears the others.
            switch (value)
            {
        case -1:
            this.getHeaderItem().setSortOrder(TableHeaderItem.SortOrder.NON);
            break;
        case 0:
            this.getHeaderItem().setSortOrder(TableHeaderItem.SortOrder.UP);
            break;
        case 1:
            this.getHeaderItem().setSortOrder(TableHeaderItem.SortOrder.DOWN);
            break;
        default:
            break;
        }

            //remove the marks from the other columns
        for (ColumnBase ctrl : this.table.getCells())
        {
            // Every entry of table.getCells() must be a TableColumn, otherwise this cast throws
            // ClassCastException.
            TableColumn ctrl2 = (TableColumn)ctrl;
            if (ctrl2 != this && ctrl2.getHeaderItem() != null)
                ctrl2.getHeaderItem().setSortOrder(TableHeaderItem.SortOrder.NON);
        }
    }

    /*
    * get the sort order mark from the header item, converts it to an int and return it.
    */
    public int getSortMark()
    {
        int retVal;
        // NON and DOWN both give 0 and UP gives 1. Example: setSortMark(0) then reads back 1,
        // while setSortMark(1) and setSortMark(-1) read back 0.
        switch (this.getHeaderItem().getSortOrder())
        {
        case NON:
        case DOWN:
            retVal = 0;
            break;
        case UP:
            retVal = 1;
            break;
        default:
            retVal = -1;
            break;
        }
        return retVal;
    }

    // --- column as the layout sees it ---

    /**
     * Id of the column: its column index.
     */
    public int getId()
    {
        // The same value as getColumnIndex.
        return getColumnIndex();
    }

    @Override
    public int getPosition()
    {
        return getDisplayIndex();
    }

    @Override
    public Callback getCallback()
    {
        return getHeaderItem();
    }

    @Override
    public int getCurrentWidth()
    {
        return getWidth();
    }

    @Override
    public void setCurrentWidth(int width, boolean apply)
    {
        setWidth(width, apply);
    }

    /**
     * Space of the column that the placement of its cells is a share of: its width.
     */
    @Override
    public int getSize()
    {
        return getWidth();
    }

    /**
     * Left edge of the column.
     */
    @Override
    public int getExtent()
    {
        return getStartX();
    }

    public int getColumnWidth()
    {
        return getWidth();
    }

    public int getColumnOrder()
    {
        return getOrderIndex();
    }

    public int getSortDirection()
    {
        // Uses the values of getSortMark: 0 for NON or DOWN, 1 for UP.
        return getSortMark();
    }

    /**
     * The record controls of the column.
     */
    public ArrayList<com.torrazo.richclient.control.Control> getCells()
    {
        // Returns the same live list as getColumnCells, not a copy.
        return this.cells;
    }

    /**
     * Sets the checked state of the column from a check value (0 is unchecked); notify refreshes
     * the table as setChecked2 does.
     */
    public void setColumnValue(int value, boolean notify)
    {
        // Any non-zero value checks the column; for example, 2 counts as checked. Without notify
        // only the base state changes; the table and columnView are not refreshed.
        if (notify)
            setChecked2(value != 0);
        else
            setCheckedRaw(value != 0);
    }

    /**
     * Drops the sort mark of the column and its entry in the data store, before the table is
     * released.
     */
    public void sortColumn()
    {
        // Clears only this column's mark, unlike setSortMark, which also clears the other columns.
        if (this.getHeaderItem() != null)
            this.getHeaderItem().setSortOrder(TableHeaderItem.SortOrder.NON);
        removeFromDataStore();
    }

    @Override
    protected void applyDefaults() {

    }
}
