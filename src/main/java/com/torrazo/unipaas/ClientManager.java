/*
 * Holds the client's GUI-side state in static fields (current, previous and clicked controls,
 * pending forms, color tables, click properties, a text buffer) and turns requests about forms and
 * controls into commands queued through GuiCommands. Most writers queue with addCommand and then
 * call GuiCommands.flush; a few, such as setFocus, setFocusRow and invalidateLine, only queue and
 * leave the flush to a later call. Forms are shown through openForm, usually from closeAllForms
 * walking the pending form list, and removed through closeForm; the two keep CoreApplication's
 * g_openForms count for forms that are neither interactive nor read-only. The single private
 * instance exists only to be handed out as the runtime context, since all state is static.
 */
package com.torrazo.unipaas;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.ObjectStack;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.env.ColorTable;
import com.torrazo.unipaas.env.FontTable;
import com.torrazo.unipaas.gui.EditKeyHandler;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.Point2;
import com.torrazo.unipaas.gui.Rect2;
import com.torrazo.unipaas.gui.low.ChangeTracker;
import com.torrazo.unipaas.management.cursor.TextCursor;
import com.torrazo.unipaas.management.events.ActionManager;
import com.torrazo.unipaas.management.events.EventsManager;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.FieldValidator;
import com.torrazo.unipaas.management.gui.FormList;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.unipaas.management.gui.MenuSet;
import com.torrazo.unipaas.management.gui.MgMenu;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.unipaas.management.task.DataSource;
import com.torrazo.unipaas.management.task.TaskId;
import com.torrazo.unipaas.management.task.TaskInfo;
import com.torrazo.util.DataTypes;
import com.torrazo.util.StringUtils2;
import com.torrazo.util.TextWidthUtils;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;
import java.util.Locale;

public final class ClientManager {

    private static boolean enabled;
    private static boolean debugging;
    private static String clientName;
    private static String clientVersion;
    private static String clientLabel;
    private static TextCursor eventManager;
    private static ActionManager actionManager;
    /**
     * When null, getResourceProvider falls back to the parser of the client context.
     */
    private static XmlTokenizer resourceProvider;
    private static DataSource dataSource;
    private static GuiForm currentForm;
    private static ControlBase currentControl;
    private static ControlBase previousControl;
    private static FormList formList;
    /**
     * displayText skips any text that is this very string object.
     */
    private static String inputText;
    private static MenuManager menuBuilder;
    /**
     * Monitor handed out by getLock; nothing in this class synchronizes on it.
     */
    private static final Object lock = new Object();
    /**
     * Four values set by setClientProps, which stores them in the order prop1, prop0, prop3,
     * prop2, and read back by position through getClickProp.
     */
    private static final int[] clickProps = {0, 0, 0, 0};
    /**
     * Grows through appendText and is handed on as a whole by flushTextBuffer, which does not
     * reset it.
     */
    private static String textBuffer = "";
    /**
     * The same table is returned by both getEnvironment and getFontsTable.
     */
    private static FontTable environment;
    /**
     * Used as an index-addressed list: slot n holds the ColorTable whose table id is n.
     */
    private static ObjectStack environments;
    /**
     * Starts true in the static block and is flipped by toggleActive.
     */
    private static boolean active;

    /**
     * Types text into controls for setSelectedText (non-rich controls) and insertText.
     */
    public static EditKeyHandler stateManager;

    static {
        // Runs once on class load, so the form list, menu builder, tables and edit handler exist
        // before any static method runs; the label starts as an empty string rather than null.
        ClientManager.setClientLabel("");
        environment = new FontTable();
        environments = new ObjectStack();
        ClientManager.setFormList(new FormList());
        active = true;
        ClientManager.setMenuBuilder(new MenuManager());
        stateManager = new EditKeyHandler();
    }

    public static boolean getEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        ClientManager.enabled = enabled;
    }

    public static void setDebugging(boolean enabled) {
        debugging = enabled;
    }

    public static String getClientName() {
        return clientName;
    }

    public static String getClientVersion() {
        return clientVersion;
    }

    public static String getClientLabel() {
        return clientLabel;
    }

    public static void setClientLabel(String label) {
        clientLabel = label;
    }

    public static TextCursor getEventManager() {
        return eventManager;
    }

    public static void setEventManager(TextCursor eventManager) {
        ClientManager.eventManager = eventManager;
    }

    public static ActionManager getActionManager() {
        return actionManager;
    }

    public static void setActionManager(ActionManager mgr) {
        actionManager = mgr;
    }

    /**
     * The tokenizer of the XML being read; while no other one is set, that of the server response
     * the client context reads.
     */
    public static XmlTokenizer getResourceProvider() {
        return resourceProvider != null ? resourceProvider : ClientContext.getParser();
    }

    public static XmlTokenizer getParser() {
        return getResourceProvider();
    }

    public static XmlTokenizer getXmlParser() {
        return getResourceProvider();
    }

    public static void setResourceProvider(XmlTokenizer provider) {
        resourceProvider = provider;
    }

    public static DataSource getDataSource() {
        return dataSource;
    }

    public static void setDataSource(DataSource source) {
        dataSource = source;
    }

    public static GuiForm getCurrentForm() {
        return currentForm;
    }

    public static void setCurrentForm(GuiForm form) {
        currentForm = form;
    }

    public static ControlBase getCurrentControl() {
        return currentControl;
    }

    public static void setCurrentControl(ControlBase ctrl) {
        currentControl = ctrl;
    }

    public static ControlBase getPreviousControl() {
        return previousControl;
    }

    public static void setPreviousControl(ControlBase ctrl) {
        previousControl = ctrl;
    }

    public static FormList getFormList() {
        return formList;
    }

    private static void setFormList(FormList list) {
        formList = list;
    }

    public static String getInputText() {
        return inputText;
    }

    public static void setInputText(String text) {
        inputText = text;
    }

    public static MenuManager getMenuBuilder() {
        return menuBuilder;
    }

    private static void setMenuBuilder(MenuManager builder) {
        menuBuilder = builder;
    }

    public static Object getLock() {
        return lock;
    }

    /**
     * Arguments are stored out of their declared order: setClientProps("x", 3, 2, 1, 0) leaves
     * clickProps as {1, 0, 3, 2}, so getClickProp(0) returns prop1 and getClickProp(2) returns
     * prop3.
     */
    public static void setClientProps(String label, int prop3, int prop2,
                                      int prop1, int prop0) {
        clickProps[0] = prop1;
        clickProps[1] = prop0;
        clickProps[2] = prop3;
        clickProps[3] = prop2;

        // Reset first so a label that TextUtils.isEmpty treats as empty clears an earlier label
        // instead of keeping it.
        clientLabel = "";
        if (!TextUtils.isEmpty(label)) {
            clientLabel = label;
        }
    }

    public static int getClickProp(int idx) throws Exception {
        // Indexes outside 0..3 raise a checked Exception naming the index instead of an array
        // bounds error.
        if (idx < 0 || idx >= clickProps.length) {
            throw new Exception("in ClientManager.getClickProp() "
                    + "illegal index: " + idx);
        }
        return clickProps[idx];
    }

    public static FontTable getEnvironment() {
        return environment;
    }

    /**
     * The three change methods act on whatever session ChangeTracker.Session.getInstance returns.
     */
    public static void commitChanges() {
        ChangeTracker.Session.getInstance().commit();
    }

    public static void rollbackChanges() {
        ChangeTracker.Session.getInstance().rollback();
    }

    public static boolean hasUncommittedChanges() {
        return ChangeTracker.Session.getInstance().hasPendingChanges();
    }

    /**
     * Returns one bound of a named control in the form's unit of measure: mode 248 width, 249
     * height, 566 x, 567 y. A task without a form, an unknown control or any other mode gives 0.
     */
    public static int getSelectionBound(AbstractTask task, int mode, String controlName) {
        int value = 0;
        GuiForm form = task.getForm();
        if (form == null) {
            return value;
        }

        // A null or empty name means the task's current panel; with no panel the result is 0.
        if (controlName == null || controlName.length() == 0) {
            ControlBase panel = task.getCurrentPanel();
            if (panel == null) {
                return 0;
            }
            controlName = panel.getName();
        }

        ControlBase control = task.getForm().getControlByName(controlName);
        if (control != null) {
            Rect2 rect = new Rect2(0, 0, 0, 0);
            // getBounds fills the zeroed rectangle in place.
            GuiCommands.getBounds(control, rect);

            switch (mode) {
                case 248:
                    // The boolean passed to toUom is true for horizontal values (width, x) and
                    // false for vertical ones (height, y).
                    value = task.getForm().toUom((long) rect.width, true);
                    break;
                case 249:
                    value = task.getForm().toUom((long) rect.height, false);
                    break;
                case 566:
                    value = task.getForm().toUom((long) rect.x, true);
                    break;
                case 567:
                    value = task.getForm().toUom((long) rect.y, false);
                    break;
                default:
                    break;
            }
        }
        return value;
    }

    /**
     * Returns one bound of the form's area in its unit of measure, picked by coord 'X', 'Y', 'W'
     * or 'H'; any other character gives 0.
     */
    public static int getCaretPosition(GuiForm form, char coord) {
        int value = 0;
        Rect2 rect = new Rect2(0, 0, 0, 0);

        // The rectangle comes from the placement control when there is one, from Property.toFlag
        // while the form's table is not visible, and otherwise from the form's own bounds.
        if (form.hasPlacementControl()) {
            GuiCommands.getBounds(form.getPlacementControl(), rect);
        } else if (!form.isTableVisible()) {
            rect = Property.toFlag(form);
        } else {
            GuiCommands.getFormBounds(form, rect);
        }

        // A failing conversion is printed and 0 is returned, because value is only assigned after
        // toUom returns.
        try {
            switch (coord) {
                case 'X':
                    value = form.toUom((long) rect.x, true);
                    break;
                case 'Y':
                    value = form.toUom((long) rect.y, false);
                    break;
                case 'W':
                    value = form.toUom((long) rect.width, true);
                    break;
                case 'H':
                    value = form.toUom((long) rect.height, false);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Returns null unless the control needs layout and has a non-empty selection. The selection's
     * x is its start and y its end, so the cut is substring(x, y); for range (2, 5) on "abcdefg"
     * the result is "cde".
     */
    public static String getSelectedText(ControlBase control) {
        if (control.needsLayout()) {
            Point2 range = ClientManager.getControlSelection(control);
            if (range.x != range.y) {
                String text = getControlText(control);
                // Rich edit text has its entities decoded before cutting, so the selection indexes
                // apply to the decoded text.
                if (control.isRichEditControl()) {
                    text = StringUtils2.decodeEntities(text);
                }
                return text.substring(range.x, range.x + range.y - range.x);
            }
        }
        return null;
    }

    /**
     * Returns false when the control needs no layout or nothing is selected. Rich edit controls
     * have the selection replaced through GuiCommands and report true; other controls get the text
     * typed by stateManager, whose result is returned.
     */
    public static boolean setSelectedText(ControlBase control, String text) {
        if (!control.needsLayout()) {
            return false;
        }
        Point2 range = ClientManager.getControlSelection(control);
        if (range.x == range.y) {
            return false;
        }
        boolean success = true;
        if (control.isRichEditControl()) {
            GuiCommands.replaceSelection(control, control.getDisplayLine(true), text);
        } else {
            success = stateManager.typeText(control, text);
        }
        return success;
    }

    /**
     * Marks the form as closing, attaches the task's menu set, commits the root form's overlay
     * edit, then queues CLOSE_FORM for a window or REMOVE_SUBFORM_CONTROLS for a subform shown in
     * a placement control.
     */
    public static void closeForm(GuiForm form, AbstractTask task, boolean flag) {
        MenuSet menuSet = menuBuilder.loadMenu(task);
        form.setClosing(true);

        try {
            GuiForm rootForm = form.getRootForm();
            if (rootForm.hasTextControl()) {
                rootForm.commitOverlayEdit();
            }

            if (menuSet != null) {
                menuSet.attachAll(form);
            }

            if (form.getPlacementControl() == null) {
                // A modal window lowers the update depth of the top visible form, matching the
                // changeUpdateDepth(true) call openForm makes for such forms.
                if (form.isShownAsModal()) {
                    GuiForm topForm = form.getTopVisibleForm();
                    if (topForm != null) {
                        topForm.changeUpdateDepth(false);
                    }
                }
                GuiCommands.addCommand(GuiEnums.UiCommand.CLOSE_FORM, form, flag);
            } else {
                // For a subform, the owner control's controls are removed first when it has an
                // owner, then those of its placement control.
                if (form.getOwnerControl() != null) {
                    GuiCommands.addCommand(GuiEnums.UiCommand.REMOVE_SUBFORM_CONTROLS, form.getOwnerControl());
                }
                GuiCommands.addCommand(GuiEnums.UiCommand.REMOVE_SUBFORM_CONTROLS, form.getPlacementControl());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Matches the increment openForm makes for forms that are neither interactive nor
        // read-only, so one open and one close leave g_openForms unchanged.
        if (!form.getFormContext().isInteractive() && !form.getFormContext().isReadOnly()) {
            CoreApplication.getInstance().g_openForms--;
        }

        GuiCommands.flush();
    }

    public static MgMenu createMenu(long task, int index, int menuIndex, GuiEnums.MenuStyle style, GuiForm form,
                                    boolean flag) {
        // Finds the task from the two numbers through Log.findTask, then asks the menu builder for
        // the item at menuIndex on that task.
        AbstractTask abstractTask = Log.findTask(task, index);
        return menuBuilder.getMenuItem(abstractTask, menuIndex, style, form, flag);
    }

    public static void setEnvironmentEntry(ColorTable entry) {
        // Grows the stack so the table id is a valid slot; for id 3 in a stack of size 1 the size
        // becomes 4. A table whose id is already stored replaces the earlier one.
        if (entry.getTableId() >= environments.size()) {
            environments.setSize(entry.getTableId() + 1);
        }
        environments.set(entry.getTableId(), entry);
    }

    public static ColorTable getEnvironmentEntry(GuiEnums.TableSource source) {
        // The source's numeric value is used as the slot, so a source finds the table whose id
        // equals that value.
        return (ColorTable) environments.get(source.getValue());
    }

    public static ColorTable getApplTable() {
        return getEnvironmentEntry(GuiEnums.TableSource.APPL_TBL);
    }

    public static String getControlText(ControlBase control) {
        return GuiCommands.getText(control, control.getDisplayLine(true));
    }

    public static void setReadOnly(ControlBase control, boolean readOnly) {
        // Only text, rich edit and choice controls are handled; any other control is ignored.
        if (control.isTextControl() || control.isRichEditControl() || control.isChoiceControl()) {
            try {
                // Nothing is queued when TextWidthUtils reports support and the task's property
                // 486 checks true; if that check throws, the failure is printed and the command is
                // still queued.
                if (TextWidthUtils.isSupported() && control.getTask().checkProp(486, false)) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            GuiCommands.addCommand(GuiEnums.UiCommand.PROP_SET_READ_ONLY, control, control.getDisplayLine(false),
                    readOnly);
            GuiCommands.flush();
        }
    }

    public static void setSelection(ControlBase control, int start, int end, int caret) {
        // Controls that need no layout are left untouched.
        if (control.needsLayout()) {
            GuiCommands.setSelection(control, control.getDisplayLine(true), start, end, caret);
        }
    }

    /**
     * The second argument acts as a length: end and caret both become beginIndex + endIndex, so
     * selectRange(c, 4, 3) selects from 4 to 7 with the caret at 7.
     */
    public static void selectRange(ControlBase control, int beginIndex, int endIndex) {
        if (control.needsLayout()) {
            int index = beginIndex + endIndex;
            ClientManager.setSelection(control, beginIndex, index, index);
        }
    }

    /**
     * Only queues SET_FOCUS; callers that need it shown at once flush afterwards, as most focus
     * helpers further down do.
     */
    public static void setFocus(ControlBase control, int index) {
        ClientManager.setFocusInternal(control.getTask(), control, index);
    }

    /**
     * Queues focus for a control, or with a null control for the task's form (its placement
     * control for a subform). taskInfo must be an AbstractTask or the cast fails.
     */
    public static void setFocusInternal(TaskInfo taskInfo, ControlBase control, int index) {
        AbstractTask task = (AbstractTask) taskInfo;
        // Rich edit and rich text controls and aborting tasks return before Log.onSetFocus is told
        // anything.
        if (control != null && (control.getType() == GuiEnums.ControlType.CTRL_TYPE_RICH_EDIT
                || control.getType() == GuiEnums.ControlType.CTRL_TYPE_RICH_TEXT)) {
            return;
        }
        if (task.isAborting()) {
            return;
        }

        // Called before the focusable check, so Log.onSetFocus also hears of controls that end up
        // not getting focus.
        Log.onSetFocus(taskInfo, control);

        if (control != null) {
            if (!control.isFocusable(true, false)) {
                return;
            }
            if (control.isModified()) {
                control.setModified(false);
            }

            // A negative index means the control's current display line; invokeControlFocus passes
            // -1 for this.
            if (index < 0) {
                index = control.getDisplayLine(false);
            }

            GuiCommands.addCommand(GuiEnums.UiCommand.SET_FOCUS, control, index, 0);

            // Edit fields that are editable, visible and focusable, and whose type needs
            // formatting, also get their value rewritten with a plain picture on the same line.
            if (control.isEditControl()) {
                DataTypes.FieldType type = control.getFieldType();
                if (FieldValidator.requiresFormatting(type) && !control.isReadOnly() && control.isVisible()) {
                    if (control.isFocusable(false, false)) {
                        // A plain picture of the box's sign, whole digits and decimals; for example
                        // ###.## becomes "3.2", N5 stays "N5" and 5 stays "5".
                        Picture tokens = control.getDisplayTokens();
                        Picture picture = new Picture((tokens.isNegativeSigned() ? "N" : "")
                                + String.format(Locale.US, "%d", tokens.getIntegerPadding())
                                + (tokens.getDecimals() > 0 ? "." + tokens.getDecimals() : ""), type, 0);
                        String formatted = FieldFormatter.getInstance().format(control.getValue(), null, picture,
                                false, 0, false);
                        GuiCommands.addCommand(GuiEnums.UiCommand.PROP_SET_TEXT, control, index, formatted, 0);
                    }
                }
            }
        } else {
            // With no control, focus goes to the placement control of a subform's task or else to
            // the task's form.
            Object target = task.isSubForm() ? task.getForm().getPlacementControl() : task.getForm();
            GuiCommands.addCommand(GuiEnums.UiCommand.SET_FOCUS, target, 0, 0);
        }
    }

    /**
     * Returns (0, 0), an empty selection, for null or for controls that need no layout, which is
     * why callers treat x == y as nothing selected.
     */
    public static Point2 getControlSelection(ControlBase control) {
        Point2 point = new Point2(0, 0);
        if (control != null && control.needsLayout()) {
            GuiCommands.getSelection(control, control.getDisplayLine(true), point);
        }
        return point;
    }

    /**
     * Only interactive or read-only forms whose table is not yet visible are shown. Other forms
     * that are neither interactive nor read-only just bump g_openForms, which closeForm decrements.
     */
    public static void openForm(GuiForm form) {
        // Runs for every form, including those that only end up counted.
        form.positionWindow();

        boolean interactive = form.getFormContext().isInteractive()
                || form.getFormContext().isReadOnly();

        // setTableVisible(true) below sends later calls for the same form to the else branch, so
        // OPEN_FORM is queued once per form.
        if (!form.isTableVisible() && interactive) {
            if (!form.hasPlacementControl() && form.isShownAsModal()) {
                GuiForm topForm = form.getTopVisibleForm();
                if (topForm != null) {
                    topForm.changeUpdateDepth(true);
                }
            }

            // A form held in a placement control gets no OPEN_FORM command of its own.
            if (!form.hasPlacementControl()) {
                GuiCommands.addCommand(GuiEnums.UiCommand.OPEN_FORM, form, form.isShownAsModal(),
                        form.getFormName(), CoreApplication.getInstance().g_openForms);
            }

            if (form.hasFallbackControl() && form.getScroller() != null) {
                form.getScroller().setTopIndex(1);
                form.updateSelectionIndex(true);
            }

            form.setTableVisible(true);
            GuiCommands.flush();
        } else {
            if (!form.getFormContext().isInteractive() && !form.getFormContext().isReadOnly()) {
                CoreApplication.getInstance().g_openForms++;
            }
        }
    }

    /**
     * Flags the form once and resets its visible rows; a form already flagged is left as it is.
     */
    public static void finishForm(GuiForm form) {
        if (form != null && !form.needsRepaint) {
            form.needsRepaint = true;
            form.resetVisibleRows();
        }
    }

    /**
     * Walks the pending form list and opens each form that is ready: a subform once its host
     * form's table is visible, a window once its task reports ready. Each opened form is finished
     * and removed; with flag set, the root form of the last subform opened runs its layout once,
     * after the loop.
     */
    public static void closeAllForms(boolean flag) {
        FormList list = formList;
        GuiForm deferred = null;

        if (list.getSize() > 0) {
            int i = 0;
            // forms that are ready get opened and leave the list; the index only advances past the others
            while (i < list.getSize()) {
                GuiForm form = list.getForm(i);
                boolean isClosing;

                if (form.hasPlacementControl()) {
                    isClosing = form.getPlacementControl().getForm().isTableVisible();
                } else {
                    // A window form's context must be a Task here or the cast fails.
                    isClosing = ((Task) form.getFormContext()).isReady();
                }

                if (isClosing) {
                    openForm(form);
                    finishForm(form);

                    if (flag && form.hasPlacementControl()) {
                        deferred = form.getRootForm();
                    }
                    list.remove(form);
                } else {
                    i++;
                }
            }

            if (flag && deferred != null) {
                deferred.executeLayout();
            }
        }
    }

    /**
     * Applies finishForm's flagging to each listed form except those whose context has the main
     * flag; count is read once before the loop, so the list must not change while it runs.
     */
    public static void finishAllForms() {
        int count = formList.getSize();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                GuiForm form = formList.getForm(i);
                if (form != null) {
                    boolean shouldFinish = !form.needsRepaint
                            && !form.getFormContext().isMainFlag();
                    if (shouldFinish) {
                        form.needsRepaint = true;
                        form.resetVisibleRows();
                    }
                }
            }
        }
    }

    public static void showCurrentText(AbstractTask task) {
        ClientManager.displayText(task, ClientManager.getInputText(), false);
    }

    public static void showText(AbstractTask task, String text, boolean flag) {
        displayText(task, Log.lookupText(text), flag);
    }

    /**
     * Null text and the very string object held as input text are skipped; an equal but separate
     * string is still shown. The text is looked up through Log.lookupText, keeping the text itself
     * when no entry exists, translated by the client context's language data, and written to the
     * message box of the task's form, or with no form for a null task.
     */
    public static void displayText(AbstractTask task, String text, boolean flag) {
        if (text != null && text != ClientManager.getInputText()) {
            try {
                String resolved = Log.lookupText(text);
                if (resolved == null) {
                    resolved = text;
                }
                GuiCommands.addCommand(GuiEnums.UiCommand.WRITE_TO_MESSAGE_BOX, task == null ? null : task.getForm(),
                        ClientContext.getInstance().getLanguageData().translate(resolved));
                GuiCommands.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void flushDisplay() {
        GuiCommands.flush();
    }

    /**
     * Null appends nothing and a null buffer restarts from empty; the result is true in every
     * case.
     */
    public static boolean appendText(String text) {
        if (text == null) {
            return true;
        }
        if (textBuffer == null) {
            textBuffer = "";
        }
        textBuffer = textBuffer + text;
        return true;
    }

    public static boolean flushTextBuffer() {
        // The whole buffer goes out with a null control and is left as it is.
        ClientManager.notifyControlText(null, textBuffer);
        return true;
    }

    public static String getStatusText() {
        return GuiCommands.getStatusText();
    }

    public static void setControlText(ControlBase control, String text) {
        GuiCommands.setText(control, control.getDisplayLine(true), text);
    }

    public static boolean isActive() {
        return active;
    }

    public static void toggleActive() {
        active = !active;
    }

    public static void requestFormFocus() {
        GuiCommands.addCommand(GuiEnums.UiCommand.FORM_REQUEST_FOCUS);
    }

    public static String getBlankText() {
        return "";
    }

    public static String getBlankValue() {
        return "";
    }

    public static void notifyControlInt(ControlBase control, int value) {
    }

    public static void notifyControlText(ControlBase control, String text) {
    }

    public static void notifyControlEvent(ControlBase control, int value) {
    }

    public static void notifyControl(ControlBase control) {
    }

    public static int getControlState(ControlBase control) {
        return 0;
    }

    // ------------------------------------------------------------------ runtime view of the GUI

    private static final ClientManager instance = new ClientManager();
    private static GuiForm mdiFrame;
    private static ControlBase radioControl;
    private static ControlBase lastFocusedControl;
    private static ControlBase clickedControl;
    private static final ArrayList<GuiForm> createdForms = new ArrayList<GuiForm>();
    private static final FocusTracker focusTracker = new FocusTracker();

    /**
     * Keeps the task that has the focus in the client context.
     */
    public static class FocusTracker {
        /**
         * Only Task instances are stored; any other task leaves the focused task unchanged.
         */
        public void setFocusTask(AbstractTask task) {
            if (task instanceof Task)
                ClientContext.getInstance().setFocusedTask((Task) task);
        }

        public AbstractTask getFocusTask() {
            return ClientContext.getInstance().getFocusedTask();
        }
    }

    /**
     * Private, so the object returned by getInstance is the only one.
     */
    private ClientManager() {
    }

    public static ClientManager getInstance() {
        return instance;
    }

    /**
     * @return the client manager, whose static state (enabled, ...) is the runtime context of the
     *         GUI
     */
    public ClientManager getRuntimeContext() {
        return this;
    }

    public static GuiForm getMdiFrame() {
        return mdiFrame;
    }

    public static void setMdiFrame(GuiForm frame) {
        mdiFrame = frame;
    }

    /** @return the forms that created their GUI, in the order they did */
    public static ArrayList<GuiForm> getCreatedForms() {
        return createdForms;
    }

    public static FontTable getFontsTable() {
        return environment;
    }

    public static void setColorTable(ColorTable table) {
        setEnvironmentEntry(table);
    }

    public static EventsManager getEventsManager() {
        return ClientContext.getInstance().getEventsManager();
    }

    public static FocusTracker getFocusTracker() {
        return focusTracker;
    }

    /** the value a control holds: a text; the index picked in a choice control; 1 or 0 for a check box */
    public static String getControlValue(ControlBase control) {
        if (control.isChoiceControl() || control.isCheckBox())
            return String.valueOf(GuiCommands.getSelectedIndex(control, control.getDisplayLine(true)));
        return getControlText(control);
    }

    public static String getCtrlValue(ControlBase control) {
        return getControlText(control);
    }

    public static String getDataPointer(ControlBase control) {
        return getControlText(control);
    }

    public static boolean insertText(ControlBase control, String text) {
        return stateManager.typeText(control, text);
    }

    public static void setRadioControl(ControlBase control) {
        radioControl = control;
    }

    public static ControlBase getRadioControl() {
        return radioControl;
    }

    public static void setLastFocused(ControlBase control) {
        lastFocusedControl = control;
    }

    public static ControlBase getLastFocusedControl() {
        // Falls back to the current control while no last focused control is set; setting null
        // brings back that fallback.
        return lastFocusedControl != null ? lastFocusedControl : currentControl;
    }

    public static void setClickedControl(ControlBase control) {
        clickedControl = control;
    }

    public static ControlBase getClickedControl() {
        return clickedControl;
    }

    public static void setFocusOnTask(TaskInfo task, ControlBase control, int line) {
        setFocusInternal(task, control, line);
        GuiCommands.flush();
    }

    public static void setFocusOnControl(ControlBase control, int line) {
        setFocus(control, line);
        GuiCommands.flush();
    }

    /**
     * Unlike its neighbours this does not flush, so SET_FOCUS waits for the next flush.
     */
    public static void setFocusRow(ControlBase control, int line) {
        setFocus(control, line);
    }

    public static void focusControl(ControlBase control, int line) {
        setFocus(control, line);
        GuiCommands.flush();
    }

    public static void invokeControlFocus(ControlBase control) {
        // -1 makes setFocusInternal use the control's own display line.
        setFocus(control, -1);
        GuiCommands.flush();
    }

    /**
     * Shows the control's value again, dropping what the user typed.
     */
    public static void resetControl(ControlBase control, int line) {
        if (control == null)
            return;
        control.refreshDisplay(false);
        GuiCommands.flush();
    }

    public static void refreshControl(ControlBase control) {
        if (control == null)
            return;
        control.refreshDisplay(false);
        GuiCommands.flush();
    }

    public static void refreshLine(ControlBase control, int line) {
        // Queues a refresh of one table line and flushes it at once, whereas invalidateLine below
        // only queues.
        GuiCommands.addLineCommand(GuiEnums.UiCommand.REFRESH_TABLE, control, line, Boolean.FALSE);
        GuiCommands.flush();
    }

    public static void invalidateLine(ControlBase control, int line) {
        GuiCommands.addLineCommand(GuiEnums.UiCommand.INVALIDATE_TABLE, control, line, Boolean.FALSE);
    }

    /**
     * The menus and the display of a task follow its new state.
     */
    public static void updateTaskUi(AbstractTask task) {
        if (task == null)
            return;
        // Menus are refreshed before the form's controls, and the flush runs even for a task
        // without a form.
        menuBuilder.refreshMenus(task);
        if (task.getForm() != null)
            task.getForm().refreshControls(false);
        GuiCommands.flush();
    }

    /**
     * Shows the message of an error code: in a message box, or with modal false in the status bar
     * of the task's form.
     */
    public static void showError(AbstractTask task, String errorCode, boolean modal) {
        // Both branches turn the error code into text through Log.getMessageString; the modal
        // branch shows it with an empty title.
        String message = Log.getMessageString(errorCode);
        if (modal) {
            GuiCommands.showMessageBox(task == null ? null : task.getForm(), "", message, 16);
        } else {
            Object form = task == null ? null : task.getForm();
            GuiCommands.addCommand(GuiEnums.UiCommand.WRITE_TO_MESSAGE_BOX, form, message);
            GuiCommands.flush();
        }
    }

    public static void displayError(AbstractTask task, String errorCode, boolean modal) {
        showError(task, errorCode, modal);
    }

    public static void writeMessage(AbstractTask task, String errorCode, boolean modal) {
        showError(task, errorCode, modal);
    }

    public static ClientBase getClientForTask(Task task) {
        return ClientLauncher.getClientForContext(task);
    }

    /** @return the client that serves the program of the task id (the main client for null) */
    public static ClientBase getClient(TaskId taskId) {
        return taskId == null ? ClientLauncher.getClient() : ClientLauncher.getClientForChannel(taskId);
    }
}
