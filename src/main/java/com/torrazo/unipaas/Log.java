/*
 * Turns what the user does on a view (keys, presses, selections, menu choices, focus and form
 * changes) into calls on the runtime, and answers the GUI's questions about texts, menus, tasks
 * and file paths. View events pass through raiseAction or raiseDataEvent, or through a direct
 * check of one callback field, and each path calls ensureBound first; a null callback means the
 * event is dropped with at most a log line. Menu choices first go to menuSelectionCallback when it
 * is set, and otherwise build an Event2, launch an intent or raise a task event or key. The busy
 * fields share one volatile start time between the runtime, which marks and clears it, and the
 * GUI, which reads it. File names are normalized and then resolved to a local cached copy through
 * the client that fits the task.
 */
package com.torrazo.unipaas;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.control.ClientControl;
import com.torrazo.richclient.control.Control;
import com.torrazo.richclient.events.Event2;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.Menu2;
import com.torrazo.unipaas.gui.MenuEntity;
import com.torrazo.unipaas.intent.IntentLauncher;
import com.torrazo.unipaas.management.data.DataView;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.EventItem;
import com.torrazo.unipaas.management.gui.ExecuteItem;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.unipaas.management.gui.ProgramItem;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.util.ActionParams;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;

import java.util.List;

/**
 * The static facade between the views (and their handlers) and the runtime. What the user does on
 * a view reaches the runtime through the callback fields below, which the runtime's event binder
 * (UnipaasEventBinder) fills; the rest are services the GUI model asks of the runtime (texts,
 * paths, tasks, menus). Log writes go to com.torrazo.util.Logger.
 */
public final class Log {

    /** Key codes raised for the IME actions of the edit dialog. */
    private static final int KEY_TAB = 9;
    private static final int KEY_ENTER = 13;

    /**
     * No instances: every member is static.
     */
    private Log() {
    }

    // ------------------------------------------------------------------ callbacks (set by the runtime)

    public interface CloseFormCallback {
        /** @return true when the form may be closed by the view itself */
        boolean onCloseForm(ClientControl ctrl);
    }

    /**
     * raiseAction ignores the boolean this returns, so a handler's answer never reaches the view
     * through that path.
     */
    public interface ActionCallback {
        boolean onAction(ClientControl ctrl, Control source, GuiEnums.KeyModifier modifier, int key, int special,
                         int special2, String text, ActionParams actionParams, boolean keyFlag, String selectedIndex,
                         boolean modifierFlag);
    }

    public interface Event544Callback {
        void onEvent(Control ctrl);
    }

    public interface DataEventCallback {
        void onDataEvent(ClientControl ctrl, Control source, Object[] data, boolean valueChanged, int special);
    }

    public interface ResolveTargetCallback {
        MenuEntity resolve(Object obj);
    }

    public interface CurrentItemCallback {
        MenuEntity getItem(Object itemOrTask);
    }

    public interface NextItemCallback {
        MenuEntity getItem(Object itemOrTask);
    }

    public interface FormEventCallback {
        void onFormEvent(Menu2 item, ClientControl ctrl, boolean flag);
    }

    public interface StringEventCallback {
        void onStringEvent(Control ctrl, int code, String text);
    }

    public interface Event249Callback {
        void onEvent(ClientControl ctrl);
    }

    public interface MenuActionCallback {
        void onMenuAction(MenuEntity itemOrTask, ClientControl ctrl);
    }

    public interface Event560Callback {
        void onEvent(Control ctrl, int special);
    }

    public interface Event2020Callback {
        void onEvent(Control ctrl, int special);
    }

    public interface Event2021Callback {
        void onEvent(Control ctrl, int special);
    }

    /**
     * Runs a menu entry in place of the facade's own handling (a menu event for programs, an
     * intent for OS commands, a task event or key for events), when the runtime registers one.
     */
    public interface MenuSelectionCallback {
        /**
         * When menuSelectionCallback is set, each onMenu…Selection method hands its arguments here
         * unchanged and does none of its own work.
         */
        void onProgramSelection(long taskHandle, ProgramItem item, ClientControl ctrl, boolean inToolbar);

        void onExecuteSelection(long taskHandle, ExecuteItem item, ClientControl ctrl);

        void onEventSelection(long taskHandle, EventItem item, ClientControl ctrl, int kind);
    }

    /**
     * All fifteen hooks are public, static and mutable, so any code can replace them at any time;
     * each raise method reads its own field at call time and checks it for null, so a missing hook
     * drops the event instead of throwing.
     */
    public static CloseFormCallback closeFormCallback;
    public static ActionCallback actionCallback;
    public static Event544Callback event544Callback;
    public static DataEventCallback dataEventCallback;
    public static ResolveTargetCallback resolveTargetCallback;
    public static CurrentItemCallback currentItemCallback;
    public static NextItemCallback nextItemCallback;
    public static FormEventCallback formEventCallback;
    public static StringEventCallback stringEventCallback;
    public static Event249Callback event249Callback;
    public static MenuActionCallback menuActionCallback;
    public static Event560Callback event560Callback;
    public static Event2020Callback event2020Callback;
    public static Event2021Callback event2021Callback;
    public static MenuSelectionCallback menuSelectionCallback;

    /**
     * The binder the facade uses while the runtime registered none of its own: the GUI's events
     * go to the client manager's action manager.
     */
    private static final class DefaultBinder extends UnipaasEventBinder {
        /**
         * The only override is initialize, which just logs.
         */
        @Override
        protected void initialize() {
            // Written at dev level, so it shows only where that level is logged.
            Logger.getInstance().dev("Log: the GUI events go to the action manager");
        }
    }

    /** Binds the default hooks when no binder was created yet. */
    private static synchronized void ensureBound() {
        // A DefaultBinder is built only while both actionCallback and dataEventCallback are null;
        // the check runs on every event, so a binder is built again on each call for as long as
        // both fields stay null. Being synchronized, concurrent callers do the check one at a
        // time.
        if (actionCallback == null && dataEventCallback == null)
            new DefaultBinder();
    }

    /** When the runtime got work from the GUI that it has not answered yet (0: idle). */
    private static volatile long busyStartTime;

    // ------------------------------------------------------------------ log writes

    public static void error(String message) {
        // error, writeError and writeErrorToLog all write at the same error level;
        // writeExceptionToLog differs in asking the logger for the stack as well.
        Logger.getInstance().error(message);
    }

    public static void writeError(String message) {
        Logger.getInstance().error(message);
    }

    public static void writeErrorToLog(String message) {
        Logger.getInstance().error(message);
    }

    public static void writeExceptionToLog(String message) {
        Logger.getInstance().errorWithStack(message);
    }

    public static void logException(Exception e) {
        Logger.getInstance().logException(e);
    }

    public static void warn(String message) {
        Logger.getInstance().warning(message);
    }

    public static void writeWarning(String message) {
        Logger.getInstance().warning(message);
    }

    public static void writeDevToLog(String message) {
        Logger.getInstance().dev(message);
    }

    public static void i(String message) {
        // The true flag is passed to Logger.support as given.
        Logger.getInstance().support(true, message);
    }

    // ------------------------------------------------------------------ busy state

    /**
     * The runtime started work the GUI waits for (a request to the server); the first mark since
     * the last answer counts. The time is the app's elapsed time, as the busy filter reads it.
     */
    public static void markBusy() {
        // Only the first mark since the last clearBusy sets the time; later marks keep it, so the
        // value measures the oldest unanswered work. A mark that read 0 from getElapsedTime would
        // still read as idle.
        if (busyStartTime == 0)
            busyStartTime = GeneralUtils.getElapsedTime();
    }

    /**
     * The runtime answered the GUI (its commands were flushed to the UI thread).
     */
    public static void clearBusy() {
        // Resets to the idle value that markBusy and isZoomPending test for.
        busyStartTime = 0;
    }

    /**
     * @return the time the runtime became busy with work from the GUI, or 0 when it is idle
     */
    public static long getBusyStartTime() {
        return busyStartTime;
    }

    /**
     * A zoom press is only raised while the runtime has no unanswered work from the GUI, so a
     * zoom cannot overtake the press that is still being handled.
     */
    public static boolean isZoomPending() {
        // True only while busyStartTime is 0, that is, after clearBusy and before the next
        // markBusy.
        return busyStartTime == 0;
    }

    // ------------------------------------------------------------------ events from the views

    private static void raiseAction(ClientControl ctrl, Control source, GuiEnums.KeyModifier modifier, int key,
                                    int special, int special2, String text, boolean keyFlag, String selectedIndex,
                                    boolean modifierFlag) {
        // Binding happens before the null check, so the first event can find the hooks the binder
        // sets.
        ensureBound();
        if (actionCallback == null) {
            Logger.getInstance().dev("Log: no action handler for key %d", key);
            return;
        }
        // The ActionParams argument is always null on this path.
        actionCallback.onAction(ctrl, source, modifier, key, special, special2, text, null, keyFlag, selectedIndex,
                modifierFlag);
    }

    private static void raiseDataEvent(ClientControl ctrl, Control source, Object[] data, boolean valueChanged,
                                       int line) {
        // Same order as raiseAction: bind, then drop the event with a dev log line when no handler
        // exists.
        ensureBound();
        if (dataEventCallback == null) {
            Logger.getInstance().dev("Log: no data event handler");
            return;
        }
        dataEventCallback.onDataEvent(ctrl, source, data, valueChanged, line);
    }

    /**
     * A key pressed on a control (or on the form when source is null), with the text selection of
     * the control at that moment.
     */
    public static void logKeyDown(ClientControl ctrl, Control source, GuiEnums.KeyModifier modifier, int key,
                                  int selectionStart, int selectionEnd, String text, boolean keyFlag,
                                  String selectedIndex) {
        // The key and modifier are logged at gui level before the event is raised, even when no
        // handler exists.
        Logger.getInstance().gui("key down %d (%s)", key, modifier);
        // The selection bounds travel in the special and special2 slots, and modifierFlag is
        // always false here.
        raiseAction(ctrl, source, modifier, key, selectionStart, selectionEnd, text, keyFlag, selectedIndex, false);
    }

    /**
     * A key the view handles itself, reported with the text it stands for.
     */
    public static void logKeyText(ClientControl ctrl, Control source, GuiEnums.KeyModifier modifier, int key,
                                  String keyText, boolean keyFlag) {
        // No selection (0, 0) and "-1" as the selected index, the same neutral values the IME and
        // menu key paths use.
        raiseAction(ctrl, source, modifier, key, 0, 0, keyText, keyFlag, "-1", false);
    }

    /**
     * A touch on a control (or the form): a hit, and with click set a click carrying data.
     */
    public static void logMouseDown(ClientControl ctrl, Control source, Object[] data, boolean click, int line) {
        // The click flag fills the valueChanged slot of the data event, so a plain hit goes out
        // with it false.
        raiseDataEvent(ctrl, source, data, click, line);
    }

    /**
     * A new value chosen in a control (a radio button of a panel).
     */
    public static void onValueChanged(String value, Control source, int line, boolean fromUser) {
        handleSelection(value, source, line, fromUser);
    }

    /**
     * A press on a control in a row; click false is a zoom press, which only hits the control.
     */
    public static void logPress(Control source, int line, boolean click) {
        // Neither a client control nor data is sent; only the source, the row and the click flag.
        raiseDataEvent(null, source, null, click, line);
    }

    /**
     * The raw press on a control: its row becomes the current one.
     */
    public static void logControlPress(ClientControl ctrl, Control source, int line) {
        ensureBound();
        // A null source or a negative row is ignored before the handler is checked, so a press
        // outside any row never reaches event560Callback.
        if (source == null || line < 0)
            return;
        if (event560Callback == null) {
            Logger.getInstance().dev("Log: no line event handler");
            return;
        }
        event560Callback.onEvent(source, line);
    }

    /**
     * A new selection in a choice control (combo, list, tab, check box, radio): a click carrying
     * the selected value. fromUser tells a user's choice from one the view restored (a tab page);
     * both reach the runtime, which compares the value with the one it holds.
     */
    public static void handleSelection(String value, Control source, int line, boolean fromUser) {
        Logger.getInstance().gui("selection %s (line %d, %s)", value, line, fromUser ? "user" : "view");
        // The value is wrapped in a one-element array and always sent as a click (true), whichever
        // way fromUser is set; fromUser only changes the log line.
        raiseDataEvent(null, source, new Object[] { value }, true, line);
    }

    public static void handleSelection(int index, Control source, int line, boolean fromUser) {
        // The index goes out as text: index 2 becomes the value "2", and -1 becomes "-1".
        handleSelection(String.valueOf(index), source, line, fromUser);
    }

    /**
     * The user changed the content of a control.
     */
    public static void onModify(Control ctrl) {
        ensureBound();
        // A null control or missing handler ends the call silently, with no log line.
        if (ctrl == null || event544Callback == null)
            return;
        event544Callback.onEvent(ctrl);
    }

    /**
     * An event with a text for a control (external event of a browser, column click, ...).
     */
    public static void onStringEvent(Control ctrl, int code, String text) {
        ensureBound();
        if (stringEventCallback == null) {
            Logger.getInstance().dev("Log: no handler for event %d", code);
            return;
        }
        // The code and text are handed on as given; this method does not interpret them.
        stringEventCallback.onStringEvent(ctrl, code, text);
    }

    /**
     * A link label was clicked; the row value is sent as the data of the click.
     */
    public static void onLinkClicked(String rowValue, Control source, int line, boolean sendToServer) {
        // With sendToServer false the click is only logged at gui level and the runtime never
        // hears of it.
        if (!sendToServer) {
            Logger.getInstance().gui("link clicked: %s", rowValue);
            return;
        }
        // Sent the same way as a selection: the row value as the only datum, marked as a click.
        raiseDataEvent(null, source, new Object[] { rowValue }, true, line);
    }

    /**
     * The columns of a table were reordered by the user: the table is modified.
     */
    public static void updateOrder(Control table, List<Control> controls) {
        ensureBound();
        // A null list is logged as 0 cells; the list is used only for this count and is not passed
        // on.
        Logger.getInstance().gui("table reordered: %d cells", controls == null ? 0 : controls.size());
        if (event544Callback != null && table != null) {
                // The reorder is reported as a modify event on the table itself, so a null table
                // or missing event544Callback leaves it unreported.
                event544Callback.onEvent(table);
        }
    }

    public static void logTextOverflow(Control ctrl) {
        // ControlBase instances are named by getName; any other object is logged by
        // String.valueOf, which prints "null" for a null control.
        Logger.getInstance().dev("text overflows its control: %s",
                ctrl instanceof ControlBase ? ((ControlBase) ctrl).getName() : String.valueOf(ctrl));
    }

    /**
     * The shown form was resized.
     */
    public static void logResize(ClientControl form) {
        ensureBound();
        // Same guard as onModify: no form or no handler means no event and no log line.
        if (form == null || event249Callback == null)
            return;
        event249Callback.onEvent(form);
    }

    /**
     * The view asks whether it may close the form by itself.
     *
     * @return true when the form may be closed right away; otherwise the runtime closes it
     */
    public static boolean logClosing(ClientControl form) {
        ensureBound();
        // With no form or no handler the answer is false, so the view leaves the closing to the
        // runtime.
        if (form == null || closeFormCallback == null)
            return false;
        return closeFormCallback.onCloseForm(form);
    }

    /**
     * The window of a form is gone: it is no longer the current form.
     */
    public static void logDisposed(ClientControl form) {
        // Compared by identity, so only the exact form object that is current is cleared;
        // disposing another form leaves the current form alone.
        if (form != null && form == ClientManager.getCurrentForm())
            ClientManager.setCurrentForm(null);
        Logger.getInstance().gui("form disposed");
    }

    public static void handleImeDone(ControlBase ctrl) {
        // Done is reported as the Enter key with no modifier and no control object of the form
        // kind.
        raiseAction(null, ctrl, GuiEnums.KeyModifier.MODIFIER_NONE, KEY_ENTER, 0, 0, null, false, "-1", false);
    }

    public static void handleImeNext(ControlBase ctrl) {
        // Next is reported as Tab with no modifier.
        raiseAction(null, ctrl, GuiEnums.KeyModifier.MODIFIER_NONE, KEY_TAB, 0, 0, null, false, "-1", false);
    }

    public static void handleImePrevious(ControlBase ctrl) {
        // Previous is Tab with Shift, and it is the only IME action that sets modifierFlag true.
        raiseAction(null, ctrl, GuiEnums.KeyModifier.MODIFIER_SHIFT, KEY_TAB, 0, 0, null, false, "-1", true);
    }

    /**
     * A control lost the right to the focus (it was disabled): the focus goes to its form.
     */
    public static void removeFocus(ControlBase ctrl) {
        if (ctrl == null)
            return;
        // The current control is cleared only when it is this control, so disabling a control that
        // had no focus keeps the focus where it was.
        if (ClientManager.getCurrentControl() == ctrl)
            ClientManager.setCurrentControl(null);
        GuiForm form = ctrl.getForm();
        // A control with no form loses its current-control status but no focus command is queued.
        if (form != null)
            GuiCommands.addCommand(GuiEnums.UiCommand.SET_FOCUS, form, 0, 0);
    }

    /**
     * The runtime moves the focus to a control (null: to the form of the task).
     */
    public static void onSetFocus(Object taskInfo, ControlBase control) {
        if (control != null) {
            // The old current control is saved as previous before it is replaced, so the order of
            // these three calls matters.
            ClientManager.setPreviousControl(ClientManager.getCurrentControl());
            ClientManager.setCurrentControl(control);
            ClientManager.setCurrentForm(control.getForm());
        } else if (taskInfo instanceof AbstractTask && ((AbstractTask) taskInfo).getForm() != null) {
            ClientManager.setCurrentForm(((AbstractTask) taskInfo).getForm());
        }
    }

    // ------------------------------------------------------------------ menus

    private static AbstractTask taskOf(long taskHandle, ClientControl ctrl) {
        // Lookup order: the form's own context task, then the task with the handle (index 0), then
        // the runtime's current task; the first non-null one wins.
        AbstractTask task = ctrl instanceof GuiForm ? ((GuiForm) ctrl).getFormContext() : null;
        if (task == null)
            task = findTask(taskHandle, 0);
        if (task == null)
            task = (AbstractTask) getCurrentTask();
        return task;
    }

    /**
     * A program entry was chosen: a menu event ('M') for it goes to the events manager, which
     * has the server run the entry (or starts the program in parallel).
     */
    public static void onMenuProgramSelection(long taskHandle, ProgramItem item, ClientControl ctrl,
                                              boolean inToolbar) {
        // A registered callback takes over the whole selection; none of the default handling below
        // runs.
        if (menuSelectionCallback != null) {
            menuSelectionCallback.onProgramSelection(taskHandle, item, ctrl, inToolbar);
            return;
        }
        AbstractTask task = taskOf(taskHandle, ctrl);
        // The task must be the runtime's Task type and an events manager must exist, otherwise
        // only an error line naming the entry is written.
        if (!(task instanceof Task) || ClientContext.getInstance().getEventsManager() == null) {
            writeErrorToLog("no task for the program menu entry " + item.getText());
            return;
        }
        Event2 event = new Event2((Task) task, true);
        // The flag is true only when the menu was used on a GuiForm that is an MDI frame.
        boolean mainProgMenu = ctrl instanceof GuiForm && ((GuiForm) ctrl).isMdiFrame();
        String prompt = item.prompt;
        // The prompt flag is true only for a non-null, non-empty prompt: a prompt of "" counts as
        // none.
        event.setMenuData(item.getId(), item.compId, mainProgMenu, item.publicName, item.description, item.argNames,
                prompt != null && prompt.length() > 0, item.flow);
        ClientContext.getInstance().getEventsManager().addEvent(event);
    }

    /**
     * An operating-system command entry was chosen: it is launched as an intent.
     */
    public static void onMenuExecuteSelection(long taskHandle, ExecuteItem item, ClientControl ctrl) {
        if (menuSelectionCallback != null) {
                menuSelectionCallback.onExecuteSelection(taskHandle, item, ctrl);
            return;
        }
        // The launcher fills this reference with an error text when it has one; null after the
        // call means no error is reported.
        Ref<String> error = new Ref<String>(null);
        IntentLauncher.launch(item.extension, item.wait, item.guiState, error);
        // A launch error is only logged; the caller gets no result either way.
        if (error.value != null)
            writeErrorToLog("menu command " + item.extension + ": " + error.value);
    }

    /**
     * An event entry was chosen: an internal event is raised on the task of the form the menu was
     * used on, a system event is the key it stands for.
     */
    public static void onMenuEventSelection(long taskHandle, EventItem item, ClientControl ctrl, int kind) {
        if (menuSelectionCallback != null) {
            menuSelectionCallback.onEventSelection(taskHandle, item, ctrl, kind);
            return;
        }
        // A system event with a keyboard item is replayed as that key through the same path as a
        // real key press, with the menu's control as the client control and no source; a system
        // event without one falls through to the error at the end.
        if (item.getItemType() == Menu2.MenuItemType.SYSTEM_EVENT && item.keyboardItem != null) {
            raiseAction(ctrl, null, item.keyboardItem.getModifier(), item.keyboardItem.getKeyCode(), 0, 0, null, false,
                    "-1", false);
            return;
        }
        AbstractTask task = taskOf(taskHandle, ctrl);
        // An internal event needs both a task and an action manager; missing either, the entry
        // ends in the error line below.
        if (item.getItemType() == Menu2.MenuItemType.INTERNAL_EVENT && task != null
                && ClientManager.getActionManager() != null) {
            ClientManager.getActionManager().addTaskEvent(task, item.getEventId());
            return;
        }
        writeErrorToLog("no handler for the event menu entry " + item.getText());
    }

    /**
     * @return the context menu of a control or a form (or of the object the view keeps for it)
     */
    public static MenuEntity getContextMenu(Object obj) {
        ensureBound();
        // Without a resolve hook no context menu is offered.
        if (resolveTargetCallback == null)
            return null;
        return resolveTargetCallback.resolve(obj);
    }

    private static GuiForm formOf(Object obj) {
        // Only a GuiForm or a ControlBase leads to a form; any other object, null included, gives
        // null and so no menu from the getters below.
        if (obj instanceof GuiForm)
            return (GuiForm) obj;
        if (obj instanceof ControlBase)
            return ((ControlBase) obj).getForm();
        return null;
    }

    public static MenuEntity getActionBarMenu(Object formData) {
        GuiForm form = formOf(formData);
        if (form == null)
            return null;
        MgMenu menu = form.getMenu(GuiEnums.MenuStyle.MENU_STYLE_ACTION_BAR);
        // The action-bar menu is preferred; a form without one offers its pulldown menu instead.
        return menu != null ? menu : form.getMenu(GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN);
    }

    public static MenuEntity getDrawerMenu(Object formData) {
        GuiForm form = formOf(formData);
        return form == null ? null : form.getMenu(GuiEnums.MenuStyle.MENU_STYLE_NAVIGATION_DRAWER);
    }

    /** @return the menu bar (pulldown menu) of the form */
    public static MenuEntity getMainMenu(Object formData) {
        GuiForm form = formOf(formData);
        return form == null ? null : form.getPulldownMenu();
    }

    /** @return the form's own context menu */
    public static MenuEntity getPrivateMenu(Object formData) {
        GuiForm form = formOf(formData);
        return form == null ? null : form.getContextMenu();
    }

    /** @return true when the control has a context menu of its own */
    public static boolean hasPrivateMenu(Control ctrl, int line) {
        // The row argument plays no part; only a ControlBase with a context menu id above 0
        // answers true.
        return ctrl instanceof ControlBase && ((ControlBase) ctrl).getContextMenuId() > 0;
    }

    public static MenuEntity getCurrentItem(Object form) {
        ensureBound();
        // Null when no hook is bound.
        return currentItemCallback == null ? null : currentItemCallback.getItem(form);
    }

    public static MenuEntity getNextItem(Object form) {
        ensureBound();
        return nextItemCallback == null ? null : nextItemCallback.getItem(form);
    }

    /**
     * A menu was put on a form: the states of its key events follow the form's task.
     */
    public static void record(MgMenu menu, GuiForm form) {
        ensureBound();
        // Without a menuActionCallback the menu is recorded nowhere.
        if (menuActionCallback != null)
            menuActionCallback.onMenuAction(menu, form);
    }

    /**
     * A menu entry was chosen on a form (or on its toolbar).
     */
    public static void onMenuSelection(Menu2 item, ClientControl ctrl, boolean inToolbar) {
        ensureBound();
        // Without a handler the choice is logged as an error and dropped.
        if (formEventCallback == null) {
            writeErrorToLog("no handler for menu entries");
            return;
        }
        formEventCallback.onFormEvent(item, ctrl, inToolbar);
    }

    /**
     * The text shown for a menu entry: translated, with the '&' that marks the access key removed
     * ("&&" stands for a plain '&').
     */
    public static String processText(String rawText) {
        if (rawText == null)
            return null;
        // The text is translated first, so the '&' marks are removed from the translated text and
        // not from the raw one.
        String text = translate(rawText);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A single '&' is dropped and a doubled one becomes a plain '&': "&File && Edit"
            // becomes "File & Edit", and a trailing lone '&' disappears.
            if (c == '&') {
                if (i + 1 < text.length() && text.charAt(i + 1) == '&') {
                    sb.append('&');
                    // Skips the second '&' of the pair so it is not seen again as the start of a
                    // new mark.
                    i++;
                }
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ forms

    /**
     * A form is about to get its window: it becomes the current form.
     */
    public static void prepareForm(Object form) {
        // Any object other than a GuiForm is ignored.
        if (form instanceof GuiForm)
            ClientManager.setCurrentForm((GuiForm) form);
    }

    /**
     * A form that got its window waits in the form list until its task is ready to show it.
     */
    public static void registerForm(Object form) {
        // The indexOf check keeps a form from entering the list twice when it is registered again.
        if (form instanceof GuiForm && ClientManager.getFormList().indexOf((GuiForm) form) < 0)
            ClientManager.getFormList().add((GuiForm) form);
    }

    // ------------------------------------------------------------------ texts

    public static String translate(String text) {
        if (text == null)
            return null;
        ClientContext ctx = ClientContext.getInstance();
        // Without a client context the text comes back untranslated.
        return ctx == null ? text : ctx.translate(text);
    }

    /**
     * @return the message of the code in the language of the application, "" when unknown
     */
    public static String getMessageString(String code) {
        String msg = ClientContext.getInstance().getMessageString(code);
        // An unknown code gives "" rather than null, so callers can show the result directly.
        return msg == null ? "" : msg;
    }

    /**
     * @return the message the text names, or null when the text names no message
     */
    public static String lookupText(String text) {
        if (text == null)
            return null;
        String msg = ClientContext.getInstance().getMessage(text);
        // Both a null and an empty message count as "no message", so callers only need to test for
        // null.
        return msg == null || msg.length() == 0 ? null : msg;
    }

    // ------------------------------------------------------------------ tasks

    public static Object getCurrentTask() {
        return ClientContext.getInstance().getCurrentTask();
    }

    /**
     * @return the task with the id in the open MGData, or null
     */
    public static AbstractTask findTask(long taskHandle, int index) {
        // A data source, when one is set, takes precedence over MGDataManager for the lookup.
        if (ClientManager.getDataSource() != null)
            return (AbstractTask) ClientManager.getDataSource().getTask(taskHandle, index);
        return (AbstractTask) MGDataManager.getInstance().findTaskInfoById(taskHandle, index);
    }

    // ------------------------------------------------------------------ files

    /**
     * A file name from the server: trimmed, without its quotes, with '/' as separator.
     */
    public static String normalize(String fileName) {
        if (fileName == null)
            return "";
        // Trimmed before the quote test, so spaces outside the quotes do not stop their removal.
        String name = fileName.trim();
        // Quotes are removed only in matching pairs at both ends: "\"C:\\img\\a.png\"" becomes
        // C:/img/a.png, while a lone quote (length 1) stays as it is.
        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\""))
            name = name.substring(1, name.length() - 1);
        return name.replace('\\', '/');
    }

    /**
     * The file name of a property value: the value up to a ',' that separates further options.
     */
    public static String parseFileName(String value) {
        if (value == null)
            return null;
        int comma = value.indexOf(',');
        // Only the part before the first comma is used: "\"dir\\a.png\",3" gives dir/a.png.
        return normalize(comma >= 0 ? value.substring(0, comma) : value);
    }

    /**
     * @return true for a script or data given in place of a file (no fetch is needed)
     */
    public static boolean isInlineScript(String path) {
        if (path == null)
            return false;
        // The test ignores case and leading or trailing spaces, so " JavaScript:go()" counts as
        // inline.
        String p = path.trim().toLowerCase();
        return p.startsWith("javascript:") || p.startsWith("data:");
    }

    /**
     * @return the local (cached) path of a server file for the task; the name itself when it names
     *         an app resource ('@'), a URL or script, or when the file can't be fetched
     */
    public static String getLocalPath(String fileName, AbstractTask task) {
        // Empty names, app resources starting with '@', inline scripts and anything with "://" are
        // returned unchanged with no fetch.
        if (fileName == null || fileName.length() == 0 || fileName.startsWith("@") || isInlineScript(fileName)
                || fileName.contains("://"))
            return fileName;
        try {
            Task rtTask = task instanceof Task ? (Task) task : null;
            // A runtime Task selects its own client; a null or other task falls back to the
            // default client.
            ClientBase client = rtTask != null ? ClientLauncher.getClientForContext(rtTask) : ClientLauncher.getClient();
            if (client == null)
                return fileName;
            String local = client.fetchFile(fileName, rtTask, false);
            // An empty or null fetch result means the original name is kept, so callers always get
            // something they can try.
            return local == null || local.length() == 0 ? fileName : local;
        } catch (Exception e) {
            // Any failure of the fetch is logged with the file name and the original name is
            // returned instead of throwing.
            Logger.getInstance().logException(e, "fetching " + fileName);
            return fileName;
        }
    }

    public static String resolve(String fileName, AbstractTask task) {
        return getLocalPath(fileName, task);
    }

    /**
     * @param owner the data view of the task, or the task itself
     */
    public static String resolvePath(String fileName, Object owner) {
        AbstractTask task = null;
        // A DataView leads to its task; any other owner, null included, resolves with no task and
        // so through the default client.
        if (owner instanceof AbstractTask)
            task = (AbstractTask) owner;
        else if (owner instanceof DataView)
            task = (AbstractTask) ((DataView) owner).getTask();
        return getLocalPath(fileName, task);
    }

    public static String resolveIconPath(String fileName) {
        // The name is normalized first, so quoted or backslashed icon names are fetched in their
        // '/' form.
        return getLocalPath(normalize(fileName), (AbstractTask) getCurrentTask());
    }

    /**
     * Expands a text that names a file (an image of a menu entry) for the task.
     */
    public static String evaluate(String text, AbstractTask task) {
        // Goes straight to getLocalPath; the text is not parsed or expanded in any other way.
        return getLocalPath(text, task);
    }

    /**
     * Fetches the icon of a task into the cache.
     */
    public static void loadIcon(String iconFileName) {
        // The resolved path is discarded; the call is made only so the fetch puts the file in the
        // cache.
        getLocalPath(normalize(iconFileName), (AbstractTask) getCurrentTask());
    }

    /**
     * The password of the local database as the server's configuration gives it.
     */
    public static String decryptPassword(String value) {
        return value == null ? "" : value;
    }
}
