/*
 * Turns callbacks from the GUI views into work for the runtime in three ways. User actions such as
 * keys, clicks, focus, external events and tree toggles go straight to Log or to the action
 * manager. Requests that need the runtime's model, such as refilling table rows, counting the
 * visible rows again or sorting a column, are wrapped in an Event2 and added to the events
 * manager. That way they run later on the client thread, in turn with its other events. Drop-down,
 * date picker and edit dialog requests go to the control itself. Most handlers check for a
 * ControlBase before casting and otherwise do nothing, but onTableLayout and onTreeNodeToggle
 * require one.
 */
package com.torrazo.unipaas;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.control.ClientControl;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.events.Event2;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.unipaas.gui.EditValue;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.util.Logger;

/**
 * What the view handlers of the GUI low layer call: the user's actions on a view, handed on to
 * the runtime through the Log facade, and the requests of a view for the runtime's model (rows of
 * a table, the drop-down of a combo, a date picker, the edit dialog).
 */
public final class Bridge {
    /** Event codes raised with a text. */
    public static final int EVENT_EXTERNAL = 377;
    public static final int EVENT_COLUMN_SORT = 539;
    /** Events of a tree node, raised with the node's id as the line. */
    public static final int EVENT_EXPAND = 2009;
    public static final int EVENT_COLLAPSE = 2010;

    private Bridge() {
    }

    public static void log(String message) {
        Logger.getInstance().gui(message);
    }

    /**
     * A character typed into a text box, with its selection when it was typed.
     */
    public static void onKeyDown(ClientControl form, Control control, GuiEnums.KeyModifier modifier, int key,
                                 int selectionStart, int selectionEnd, String text, boolean keyFlag,
                                 String selectedIndex) {
        // Forwards the raw key and the text box's state unchanged; whatever the key does to the
        // value is decided in Log.
        Log.logKeyDown(form, control, modifier, key, selectionStart, selectionEnd, text, keyFlag, selectedIndex);
    }

    public static void onModify(Control control) {
        Log.onModify(control);
    }

    public static void onEditorActionDone(Control control) {
        // Only a ControlBase can be handed to Log's IME handlers; an editor action on any other
        // control is dropped without notice.
        if (control instanceof ControlBase)
            Log.handleImeDone((ControlBase) control);
    }

    public static void onEditorActionNext(Control control) {
        // Same guard as for the done action: a control that is not a ControlBase is ignored.
        if (control instanceof ControlBase)
            Log.handleImeNext((ControlBase) control);
    }

    public static void onEditorActionPrevious(Control control) {
        if (control instanceof ControlBase)
            Log.handleImePrevious((ControlBase) control);
    }

    /**
     * A button was clicked; a check button reports whether it is checked.
     */
    public static void onButtonClick(int selectedIndex, Control control, int line, boolean checked) {
        Log.logMouseDown(null, control, new Object[] { Integer.valueOf(selectedIndex), Boolean.valueOf(checked) },
                true, line);
    }

    public static void showDropDown(Control control, int line) {
        // The control opens its own drop-down for the line; this and the two methods below ignore
        // controls that are not a ControlBase.
        if (control instanceof ControlBase)
            ((ControlBase) control).openDropDown(line);
    }

    public static void showDateTimePicker(Control control, int line) {
        if (control instanceof ControlBase)
            ((ControlBase) control).openDatePicker(line);
    }

    public static void openEditDialog(Control control, int line) {
        if (control instanceof ControlBase)
            ((ControlBase) control).openEditDialog(line);
    }

    /**
     * A control got the focus by the user (a browser): it is hit.
     */
    public static void onFocus(Control control, int line, boolean click) {
        // Reuses the mouse-down path with no value array, so gaining focus is logged like a hit on
        // the control.
        Log.logMouseDown(null, control, null, click, line);
    }

    /**
     * The title of a browser page became the status text.
     */
    public static void onStatusTextChanged(Control control, String text) {
        // The control is not used; the text becomes the single status text that
        // GuiCommands.getStatusText returns.
        GuiCommands.setStatusText(text);
    }

    /**
     * A page in a browser control raised an event with a parameter.
     */
    public static void onExternalEvent(Control control, String param) {
        // Raised as a string event, with EVENT_EXTERNAL as the code and the page's parameter as
        // its text.
        Log.onStringEvent(control, EVENT_EXTERNAL, param);
    }

    /**
     * The header of a column was clicked: the table is sorted by the column in the given direction
     * (the column event 555, which the client thread re-raises as the column sort).
     */
    public static void onColumnClick(Control column, int sortDirection, String text) {
        Logger.getInstance().gui("column click %s (%d)", text, sortDirection);
        // The cast requires a FormControl; the sort direction is the event's second constructor
        // argument.
        Event2 event = new Event2((FormControl) column, sortDirection, 0);
        event.setValueInfo(0, true, text);
        event.setInternalCode(555);
        // Added to the events manager rather than handled here, so the sort runs on the client
        // thread in turn with the other events.
        ClientContext.getInstance().getEventsManager().addEvent(event);
    }

    /**
     * The first row a table shows changed.
     */
    public static void notifyFirstVisible(Control table, int firstVisible) {
        // Only records the index; GuiCommands.getTopIndex falls back to it when the table has no
        // list view to ask.
        GuiCommands.setTopIndex(table, firstVisible);
    }

    /**
     * A table was laid out: when the rows it shows at once are not those its form counts, the
     * client thread counts them again and fills the rows, as the next of its events.
     */
    public static void onTableLayout(Control table, int rowsInPage) {
        // The cast requires a ControlBase; the form is captured final so the event can reach it
        // later.
        final GuiForm form = ((ControlBase) table).getForm();
        // Counts of zero or below, and counts equal to the form's, queue nothing. For example, a
        // form counting 10 rows laid out with 12 queues one reset.
        if (rowsInPage > 0 && rowsInPage != form.getVisibleRows()) {
            ClientContext.getInstance().getEventsManager().addEvent(new Event2() {
                @Override
                public boolean handle(MGData data) {
                    // The reset is followed by a flush, so the commands it queued are handed on at
                    // once instead of waiting for a later flush.
                    form.resetVisibleRows();
                    GuiCommands.flush();
                    return true;
                }
            });
        }
    }

    /**
     * A table needs its rows from the index on (refreshAll: all shown rows again); the text being
     * edited in a row is put back after the refresh. The client thread fills them, as the next of
     * its events.
     */
    public static void requestRows(Control table, final int firstIndex, final boolean refreshAll, final EditValue edited) {
        // Controls that are not a ControlBase, and forms that are not grid forms, get no refresh.
        if (!(table instanceof ControlBase))
            return;
        final GuiForm form = ((ControlBase) table).getForm();
        if (form instanceof GridForm) {
            // The first index, the refresh flag and the edited value are captured when the view
            // asks and are read when the client thread handles the event.
            ClientContext.getInstance().getEventsManager().addEvent(new Event2() {
                @Override
                public boolean handle(MGData data) {
                    ((GridForm) form).refreshTableRows(firstIndex, refreshAll, edited);
                    GuiCommands.flush();
                    return true;
                }
            });
        }
    }

    /**
     * A node of a tree was clicked to be expanded or collapsed: the runtime expands it (asking
     * the server for its children when it has none yet) or collapses it.
     */
    public static void onTreeNodeToggle(Control tree, int nodeId, boolean expand) {
        // The cast requires a ControlBase. The node id travels as the event's line, and the expand
        // flag picks EVENT_EXPAND or EVENT_COLLAPSE.
        ClientManager.getActionManager().addControlEvent((ControlBase) tree, expand ? EVENT_EXPAND : EVENT_COLLAPSE, nodeId);
    }
}
