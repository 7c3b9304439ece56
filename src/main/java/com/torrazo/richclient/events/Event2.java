/*
 * Carries one event through the runtime. It adds to the inherited event definition the task,
 * control, field, display line, arguments and many handling flags, and compareTo orders queued
 * events by priority, then by creation. Handler events come from the (definition, source)
 * constructor, which takes the definition from one event and the runtime data from another;
 * replicate uses the same path. Many getters and setters are aliases over the same fields, and
 * every code setter goes through setInternalCode so the public internalEvent stays equal to the
 * inherited code.
 */
package com.torrazo.richclient.events;

import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.util.ActionParams;
import com.torrazo.util.enums.CancelMode;
import com.torrazo.util.enums.Priority;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A runtime event: an event definition together with where and when it was raised (task, control,
 * field, display line, arguments, priority) and the state the events manager was in.
 */
public class Event2 extends Event implements Comparable<Event2> {

    // the order in which the events were made: the events queue takes equal priorities in this order
    private static final AtomicLong SEQUENCE = new AtomicLong();
    /**
     * Assigned once per instance and never copied, so a replicate or handler event gets a later
     * number than its source and queues after it at equal priority.
     */
    private final long sequence = SEQUENCE.incrementAndGet();

    private Task task;
    private FormControl control;
    private Field field;
    /**
     * Integer.MIN_VALUE until a constructor, setValueInfo or setDisplayLine gives a line.
     */
    private int displayLine = Integer.MIN_VALUE;
    private ArgumentList argList;
    private int direction;
    /**
     * Starts NORMAL and never becomes null, which compareTo needs, since it calls getCode on both
     * events.
     */
    private Priority priority = Priority.NORMAL;

    // raised from the GUI (user input) rather than by the runtime itself
    private boolean guiTriggered;
    private boolean forced;
    private boolean flag;
    private boolean silent;
    private boolean sync;
    private boolean repeated;
    private boolean enabled = true;
    private boolean preserved;
    private boolean forAllTasks;
    /**
     * Starts true, so an event that never calls setExitInfo describes a reversible exit that no
     * error caused.
     */
    private boolean reversibleExit = true;
    private boolean exitByError;
    /**
     * The MGDataManager index current when the event was made, or the source's index for copied
     * events; initialize refreshes it.
     */
    private int mgdIndex;
    private CancelMode cancelMode;
    private Task parentTask;

    private Task callerTask;
    private int targetId;
    private EventHandler handler;
    private int origin;
    private boolean ignored;
    private boolean consumed;
    private boolean buttonEvent;
    private boolean backgroundEvent;
    private boolean cancelNeeded;
    private boolean keepCurrentRecord;
    private boolean refreshWithParams;
    private boolean viewRefresh;
    private String param;
    private ArgumentList params;
    private String keyText;
    private String selectArgument;
    private int clickType;
    private String columnState;

    // out-of-sequence GUI command ('O' events)
    private Object guiObject;
    private String guiCommand;
    private Object[] guiArgs;

    // menu events ('M' events)
    public String menuProgram;
    public String menuDescription;
    private boolean mainProgMenu;
    private int menuUid;
    private int menuComp;
    private ArrayList<String> menuArgs;
    private boolean menuPrompt;
    private char callMode;

    // internal event code, kept equal to the event's internal code
    public int internalEvent = Integer.MIN_VALUE;

    private ArrayList<ControlBase> selectionList;
    private int mouseLine;
    private int mouseColumn;
    private String mouseText;
    private ActionParams actionParams;
    private String value;
    private String editValue;
    private String editMark;

    // state of the events manager when the event was raised
    public final EventContext.StateInfo stateInfo = new EventContext.StateInfo();

    public Event2() {
        super();
        // Every constructor except the copying one passes through here, so the event remembers the
        // data index current at creation.
        mgdIndex = MGDataManager.getInstance().getCurrentIndex();
    }

    public Event2(Task task) {
        this(task, false);
    }

    public Event2(Task task, boolean guiTriggered) {
        this();
        this.task = task;
        this.guiTriggered = guiTriggered;
    }

    /**
     * The task comes from the argument, not from the control; the field and line stay unset.
     */
    public Event2(Task task, FormControl control) {
        this(task, false);
        this.control = control;
    }

    public Event2(FormControl control) {
        this(control, false);
    }

    public Event2(FormControl control, boolean guiTriggered) {
        this();
        this.control = control;
        this.guiTriggered = guiTriggered;
        if (control != null) {
            // Task and field come from the control, cast to the runtime types; a null control
            // leaves both null.
            this.task = (Task) control.getTask();
            this.field = (Field) control.getField();
            // a button's event is the one it raises
            if (control.getType() == GuiEnums.ControlType.CTRL_TYPE_BUTTON) {
                // So a button's event starts with the code its raise property holds, when that
                // code is positive.
                setEventFrom(control.getRaiseEvent());
            }
        }
    }

    public Event2(FormControl control, int displayLine) {
        this(control, displayLine, false);
    }

    public Event2(FormControl control, int displayLine, boolean guiTriggered) {
        this(control, guiTriggered);
        this.displayLine = displayLine;
    }

    /**
     * The only constructor that sets direction; its order is direction before line, unlike the
     * (control, line, guiTriggered) overload.
     */
    public Event2(FormControl control, int direction, int displayLine) {
        this(control, false);
        this.direction = direction;
        this.displayLine = displayLine;
    }

    /**
     * The given list object is kept as it is, not copied.
     */
    public Event2(FormControl control, ArrayList<ControlBase> selectionList, boolean guiTriggered) {
        this(control, guiTriggered);
        this.selectionList = selectionList;
    }

    /**
     * The task is taken from the field when there is one; the control and line stay unset.
     */
    public Event2(Field field) {
        this();
        this.field = field;
        if (field != null) {
            this.task = (Task) field.getTask();
        }
    }

    /**
     * Builds the event a handler runs on: the handler's event definition with the runtime data
     * (task, control, field, line, arguments) of the event that triggered it.
     */
    public Event2(Event definition, Event2 source) {
        // Unlike the other constructors, this does not run the no-arg one; mgdIndex and the rest
        // come from the source instead.
        super(definition);
        copyRuntimeData(source);
        assignId();
        // An argument list on the definition itself wins over the one copied from the source.
        if (definition instanceof Event2) {
            Event2 def = (Event2) definition;
            if (def.argList != null) {
                argList = def.argList;
            }
        }
    }

    private void copyRuntimeData(Event2 source) {
        // Set from this event's inherited internalCode as the super constructor left it, not from
        // the source.
        internalEvent = internalCode;
        // Handling state is not copied: the handler, ignored, consumed, preserved, buttonEvent,
        // backgroundEvent, cancelNeeded, keepCurrentRecord, the refresh flags, the GUI command and
        // the menu data all keep their defaults.
        callerTask = source.callerTask;
        targetId = source.targetId;
        systemEvent = source.systemEvent;
        origin = source.origin;
        param = source.param;
        params = source.params;
        keyText = source.keyText;
        selectArgument = source.selectArgument;
        clickType = source.clickType;
        columnState = source.columnState;
        mgdIndex = source.mgdIndex;
        task = source.task;
        control = source.control;
        field = source.field;
        displayLine = source.displayLine;
        argList = source.argList;
        direction = source.direction;
        priority = source.priority;
        guiTriggered = source.guiTriggered;
        forced = source.forced;
        flag = source.flag;
        silent = source.silent;
        sync = source.sync;
        repeated = source.repeated;
        enabled = source.enabled;
        forAllTasks = source.forAllTasks;
        reversibleExit = source.reversibleExit;
        exitByError = source.exitByError;
        cancelMode = source.cancelMode;
        parentTask = source.parentTask;
        selectionList = source.selectionList;
        mouseLine = source.mouseLine;
        mouseColumn = source.mouseColumn;
        mouseText = source.mouseText;
        actionParams = source.actionParams;
        value = source.value;
        editValue = source.editValue;
        editMark = source.editMark;
        // Only the last state is copied into this event's own StateInfo; the final field means two
        // events never share one.
        stateInfo.setLastState(source.stateInfo.getLastState());
    }

    /**
     * A copy of this event with its own runtime state, for raising it again.
     */
    public Event2 replicate() {
        // The event serves as both definition and source, so its definition and runtime data carry
        // over, and the copy gets a new sequence number.
        Event2 copy = new Event2(this, this);
        // The copy holds a new ArgumentList built from this one rather than this event's list
        // object.
        copy.argList = (argList != null) ? new ArgumentList(argList) : null;
        copy.assignId();
        return copy;
    }

    /**
     * Clears what handling the event left on it, so it can be raised again.
     */
    public void resetState() {
        // Only these handling marks are cleared; priority, data, cancelNeeded and the other flags
        // stay as set.
        stateInfo.setLastState(null);
        ignored = false;
        consumed = false;
        preserved = false;
        repeated = false;
        enabled = true;
    }

    /**
     * Makes a reused event fresh: a new id, the current data index and no handling state.
     */
    public void initialize() {
        resetState();
        // Re-reads the current data index too, since a reused event may be raised under other data
        // than it was made with.
        mgdIndex = MGDataManager.getInstance().getCurrentIndex();
        assignId();
    }

    /**
     * Whether the other event has the same definition: same type and the same event of that type.
     */
    public boolean sameEvent(Event other) {
        if (other == null) {
            return false;
        }
        if (this == other) {
            return true;
        }
        // The identity check returns early for the same object; otherwise both the type and the
        // inherited matches() must agree.
        return getType() == other.getType() && matches(other);
    }

    /**
     * Drops an event that was raised disabled, or whose data (the given one, or its task's) is
     * gone, and reports it as dealt with; any other event is left to the events manager.
     */
    public boolean handle(MGData data) {
        // A disabled event is dropped, and so is one whose given data is aborted when it has no
        // task or its task belongs to that data. Each drop sets ignored and returns true; a false
        // return leaves ignored as it was.
        if (!enabled || (data != null && data.isAborted() && (task == null || task.getMGData() == data))) {
            ignored = true;
            return true;
        }
        // Checked even when no data was given, so an event whose own task data is aborted is
        // dropped on any call.
        if (task != null && task.getMGData() != null && task.getMGData().isAborted()) {
            ignored = true;
            return true;
        }
        return false;
    }

    public boolean isActive() {
        // Only the ignored mark decides this; a consumed or disabled event still counts as active
        // until handle() or setIgnored marks it.
        return !ignored;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    /**
     * Takes the event a button raises (its property 48): the property holds the internal event
     * code.
     */
    public void setEventFrom(Property raiseEvent) {
        if (raiseEvent == null) {
            return;
        }
        int code = raiseEvent.getIntValue();
        // A code of zero or below is skipped, leaving the event's current code.
        if (code > 0) {
            setInternalCode(code);
        }
    }

    public void appendDescription(StringBuilder buff) {
        appendTo(buff);
    }

    @Override
    public void setInternalCode(int code) {
        // Every code setter here routes through this, which keeps the public internalEvent equal;
        // assigning that field directly would not change the inherited code.
        super.setInternalCode(code);
        internalEvent = code;
    }

    public void setInternal(int code) {
        setInternalCode(code);
    }

    public void setInternalEvent(int code) {
        setInternalCode(code);
    }

    public void setCode(int code) {
        setInternalCode(code);
    }

    public int getCode() {
        return getInternalCode();
    }

    /**
     * The internal event code of the event; setting it makes the event an internal one.
     */
    public void setEventType(int code) {
        setInternalCode(code);
    }

    public void setEventType(char type) {
        // Unlike setEventType(int), this changes the event type character, not the code.
        setType(type);
    }

    public int getEventType() {
        return getInternalCode();
    }

    public int getActionId() {
        return getInternalCode();
    }

    public void setEventId(int id) {
        eventId = id;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public Task getEventTask() {
        return task;
    }

    public Task getCallerTask() {
        return callerTask;
    }

    public void setCallerTask(Task callerTask) {
        this.callerTask = callerTask;
    }

    public Task getParentTask() {
        return parentTask;
    }

    public void setParentTask(Task parentTask) {
        this.parentTask = parentTask;
    }

    public FormControl getControl() {
        return control;
    }

    public void setControl(FormControl control) {
        this.control = control;
    }

    public FormControl getSourceControl() {
        return control;
    }

    public FormControl getTargetControl() {
        return control;
    }

    public void setTargetControl(FormControl targetControl) {
        // getControl, getSourceControl and getTargetControl all return this one field, so setting
        // the target also changes the source.
        this.control = targetControl;
    }

    /**
     * The id of the control the event is aimed at.
     */
    public int getTarget() {
        return targetId;
    }

    public void setTarget(int targetId) {
        this.targetId = targetId;
    }

    public Field getField() {
        return field;
    }

    public EventHandler getHandler() {
        return handler;
    }

    public void setHandler(EventHandler handler) {
        this.handler = handler;
    }

    public int getDisplayLine() {
        return displayLine;
    }

    public void setDisplayLine(int displayLine) {
        this.displayLine = displayLine;
    }

    /**
     * getLine, getRow and getLineInfo are further names for displayLine.
     */
    public int getLine() {
        return displayLine;
    }

    public int getRow() {
        return displayLine;
    }

    public int getLineInfo() {
        return displayLine;
    }

    /**
     * Sets the line, the origin (from the GUI or not) and the value of the event at once.
     */
    public void setValueInfo(int line, boolean guiTriggered, String value) {
        // Besides the constructors and the copy, this is the only place that changes guiTriggered.
        this.displayLine = line;
        this.guiTriggered = guiTriggered;
        this.value = value;
    }

    public ArgumentList getArgList() {
        return argList;
    }

    /**
     * getArgList, getArguments and the three setters all share the one argList field.
     */
    public void setArgList(ArgumentList argList) {
        this.argList = argList;
    }

    public ArgumentList getArguments() {
        return argList;
    }

    public void setArguments(ArgumentList argList) {
        this.argList = argList;
    }

    public void setArgs(ArgumentList argList) {
        this.argList = argList;
    }

    public int getDirection() {
        return direction;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = (priority == null) ? Priority.NORMAL : priority;
    }

    /** The events queue is a min-heap: a higher priority comes first, then the earlier event. */
    @Override
    public int compareTo(Event2 other) {
        // Priorities are compared by identity, which suits an enum, before any code arithmetic.
        if (priority != other.priority)
            return other.priority.getCode() - priority.getCode();
        // Equal priorities fall back to creation order: sequence 5 against 9 gives a negative
        // result, so the older event is taken first.
        return Long.compare(sequence, other.sequence);
    }

    public boolean isGuiTriggered() {
        return guiTriggered;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean isRepeated() {
        return repeated;
    }

    public void setRepeated(boolean repeated) {
        this.repeated = repeated;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // A disabled event is dropped by handle(); resetState and initialize turn it back on.
        this.enabled = enabled;
    }

    /**
     * A preserved event survives a flush of the events queue once.
     */
    public boolean isPreserved() {
        return preserved;
    }

    public void setPreserved(boolean preserved) {
        this.preserved = preserved;
    }

    public void clearPreserved() {
        preserved = false;
    }

    public boolean isForAllTasks() {
        return forAllTasks;
    }

    public void setForAllTasks(boolean forAllTasks) {
        this.forAllTasks = forAllTasks;
    }

    public boolean isReversibleExit() {
        return reversibleExit;
    }

    public boolean isExitByError() {
        return exitByError;
    }

    /**
     * How a task exit raised by this event ends: reversible or not, and whether an error caused it.
     */
    public void setExitInfo(boolean reversibleExit, boolean exitByError) {
        // Both flags are set together; the copying constructor carries them to handler events.
        this.reversibleExit = reversibleExit;
        this.exitByError = exitByError;
    }

    public int getMgdIndex() {
        return mgdIndex;
    }

    public CancelMode getCancelMode() {
        return cancelMode;
    }

    public void setCancelMode(CancelMode cancelMode) {
        this.cancelMode = cancelMode;
    }

    public ArrayList<ControlBase> getSelectionList() {
        return selectionList;
    }

    public KeyboardItem getKeyboardItem() {
        // The keyboard item is the inherited systemEvent; setKeyboardItem stores it through
        // setSystemEventData.
        return systemEvent;
    }

    public KeyboardItem getKbdItem() {
        return systemEvent;
    }

    public void setKeyboardItem(KeyboardItem kbdItem) {
        setSystemEventData(kbdItem);
    }

    public void setMouseData(int line, int column, String text) {
        // Line, column and text are stored together and carried over to handler events.
        this.mouseLine = line;
        this.mouseColumn = column;
        this.mouseText = text;
    }

    public int getMouseLine() {
        return mouseLine;
    }

    public String getMouseText() {
        return mouseText;
    }

    /**
     * Returns mouseColumn, which only setMouseData and the copy set.
     */
    public int getColumn() {
        return mouseColumn;
    }

    public String getColumnState() {
        return columnState;
    }

    public void setColumnState(String columnState) {
        this.columnState = columnState;
    }

    public int getClickType() {
        return clickType;
    }

    public void setClickType(int clickType) {
        this.clickType = clickType;
    }

    public ActionParams getActionParams() {
        return actionParams;
    }

    public void setActionParams(ActionParams actionParams) {
        this.actionParams = actionParams;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public ArgumentList getParams() {
        return params;
    }

    public void setParams(ArgumentList params) {
        this.params = params;
    }

    public String getKeyText() {
        return keyText;
    }

    public void setKeyText(String keyText) {
        this.keyText = keyText;
    }

    public String getSelectArgument() {
        return selectArgument;
    }

    public void setSelectArgument(String selectArgument) {
        this.selectArgument = selectArgument;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public String getEditValue() {
        return editValue;
    }

    public String getEditMark() {
        return editMark;
    }

    public void setEditData(String editValue, String editMark) {
        // Value and mark are stored as a pair; both carry over to handler events.
        this.editValue = editValue;
        this.editMark = editMark;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        // Cleared by resetState and never carried to handler events.
        this.consumed = consumed;
    }

    public void markButtonEvent() {
        // Nothing here clears the mark, and handler events start without it.
        buttonEvent = true;
    }

    public boolean isButtonEvent() {
        return buttonEvent;
    }

    public boolean isBackgroundEvent() {
        return backgroundEvent;
    }

    public void setBackgroundEvent(boolean backgroundEvent) {
        this.backgroundEvent = backgroundEvent;
    }

    public boolean isCancelNeeded() {
        return cancelNeeded;
    }

    public void setCancelNeeded(boolean cancelNeeded) {
        this.cancelNeeded = cancelNeeded;
    }

    public boolean keepCurrentRecord() {
        return keepCurrentRecord;
    }

    public void setKeepCurrentRecord(boolean keepCurrentRecord) {
        this.keepCurrentRecord = keepCurrentRecord;
    }

    public boolean isRefreshWithParams() {
        return refreshWithParams;
    }

    public void setRefreshWithParams(boolean refreshWithParams) {
        this.refreshWithParams = refreshWithParams;
    }

    public boolean isViewRefresh() {
        return viewRefresh;
    }

    public void setViewRefresh(boolean viewRefresh) {
        this.viewRefresh = viewRefresh;
    }

    public Object getGuiObject() {
        return guiObject;
    }

    public String getGuiCommand() {
        return guiCommand;
    }

    public Object[] getGuiArgs() {
        return guiArgs;
    }

    /**
     * Makes this an out-of-sequence GUI command event ('O').
     */
    public void setGuiCommand(Object guiObject, String guiCommand, Object[] guiArgs) {
        // Sets the type before the data; the menu fields and the code are left as they were.
        setType('O');
        this.guiObject = guiObject;
        this.guiCommand = guiCommand;
        this.guiArgs = guiArgs;
    }

    public boolean isMainProgMenu() {
        return mainProgMenu;
    }

    public int getMenuUid() {
        return menuUid;
    }

    public int getMenuComp() {
        return menuComp;
    }

    public ArrayList<String> getMenuArgs() {
        return menuArgs;
    }

    public boolean getMenuPrompt() {
        return menuPrompt;
    }

    public char getCallMode() {
        return callMode;
    }

    /**
     * Makes this a menu event ('M') for the menu entry uid of component comp.
     */
    public void setMenuData(int menuUid, int menuComp, boolean mainProgMenu, String program, String description,
            ArrayList<String> args, boolean prompt, char callMode) {
        // Replaces all menu fields at once; menuProgram and menuDescription are also public fields
        // that can be written without changing the type.
        setType('M');
        this.menuUid = menuUid;
        this.menuComp = menuComp;
        this.mainProgMenu = mainProgMenu;
        this.menuProgram = program;
        this.menuDescription = description;
        this.menuArgs = args;
        this.menuPrompt = prompt;
        this.callMode = callMode;
    }
}
