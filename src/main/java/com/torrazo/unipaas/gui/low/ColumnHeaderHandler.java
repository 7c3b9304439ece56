/*
 * Turns a click on a table column header into a runtime column-click call, through a lazily
 * created singleton. The header's Callback carries a ViewTag whose column supplies the control,
 * the sort direction and the position; headers with no column are ignored.
 */
package com.torrazo.unipaas.gui.low;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.controls.Callback;
import com.torrazo.unipaas.Bridge;

public class ColumnHeaderHandler extends ControlEventHandler2
{
    private static ColumnHeaderHandler instance = null;

    public static ColumnHeaderHandler getInstance()
    {
        if (instance != null)
            return instance;

        instance = new ColumnHeaderHandler();
        return instance;
    }

    @Override
    public void handleEvent(EventType event, Object recipient, Object args)
    {
        Callback object = (Callback)recipient;
        TableColumn column = ((ViewTag) object.tag).getColumn();
        if( column == null)
            return;
        switch(event)
        {
        case COLUMN_CLICK:
            int sortDirection = column.getSortDirection();

            String text;
            // Empty header text is replaced by a one-based label, so the column at order 0 is
            // reported as "Column: 1".
            if(!TextUtils.isEmpty(object.getText()))
                text = object.getText();
            else
                text = "Column: " + (column.getColumnOrder() + 1);
            Bridge.onColumnClick(column.getControl(), sortDirection, text);
            break;
        }
    }
}
