/*
 * Queues the client's keyboard, GUI and internal events and runs them one at a time. processEvents
 * takes each queued event to processRequest, which filters it, runs commonHandlerBefore, walks the
 * matching handlers, then processCommand for the client's own handling, then commonHandlerAfter.
 * The post, add and queue methods only enqueue, while handleEvent, handleInternalEvent, sendAction
 * and applyControlAction run an event at once, re-entering processRequest from inside another
 * event. Shared state includes the aborted flag, which setQueueing sets to its argument, the
 * stop-execution flag, the stack of events being handled, the record stage, and one
 * focused-control field that several setters write.
 */
package com.torrazo.richclient.events;

import android.util.SparseArray;
import android.view.View;

import com.prirara.java.elemnts.Ref;
import com.torrazo.controls.MgTextBox;
import com.torrazo.richclient.ActionHelper;
import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.CommandsTable;
import com.torrazo.richclient.ControlUtils;
import com.torrazo.richclient.EditState;
import com.torrazo.richclient.WindowOpener;
import com.torrazo.richclient.argument.Argument;
import com.torrazo.richclient.argument.ArgumentEntry;
import com.torrazo.richclient.argument.ArgumentFrame;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.argument.HandlerList;
import com.torrazo.richclient.argument.Layout;
import com.torrazo.richclient.argument.Operation;
import com.torrazo.richclient.argument.TransactionState;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.command.ArgCommand;
import com.torrazo.richclient.command.CloseCommand;
import com.torrazo.richclient.command.Command;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.command.ExecMenuCommand;
import com.torrazo.richclient.command.ExecOperCommand;
import com.torrazo.richclient.command.ExpandCommand;
import com.torrazo.richclient.command.SelectCommand;
import com.torrazo.richclient.command2.ClientRefreshCommand;
import com.torrazo.richclient.command.ResultCommand;
import com.torrazo.richclient.commands.client.LocateEventCommand;
import com.torrazo.richclient.commands.client.RollbackEventCommand;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.control.RecordTree;
import com.torrazo.richclient.control.Tree;
import com.torrazo.richclient.datacache.commands.UpdateKind;
import com.torrazo.richclient.expression.Expression;
import com.torrazo.richclient.monitor.FlowMonitorQueue;
import com.torrazo.richclient.monitor.InputEvents;
import com.torrazo.richclient.monitor.WaitingHeapQueue;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.RowNavigation;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.runtime.TaskList;
import com.torrazo.unipaas.Callbacks;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.Manager;
import com.torrazo.unipaas.gui.DisplayStyle;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.gui.Menu2.MenuItemType;
import com.torrazo.unipaas.gui.EditKeyHandler.EditResult;
import com.torrazo.unipaas.gui.low.BaseControl;
import com.torrazo.unipaas.gui.low.BorderFocusTextBox;
import com.torrazo.unipaas.gui.low.ControlDataStore;
import com.torrazo.unipaas.management.data.BlobCodec;
import com.torrazo.unipaas.management.data.DataModificationType;
import com.torrazo.unipaas.management.data.RecordMode;
import com.torrazo.unipaas.management.data.RecordOperation;
import com.torrazo.unipaas.management.data.RecordOutOfDataViewException;
import com.torrazo.unipaas.management.data.TaskField;
import com.torrazo.unipaas.management.data.ViewMode;
import com.torrazo.unipaas.management.events.EventsManager;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator.ExpValue;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.EventItem;
import com.torrazo.unipaas.management.gui.ExecuteItem;
import com.torrazo.unipaas.management.gui.FieldFormatter;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.unipaas.management.gui.HelpTableParser.HelpItem;
import com.torrazo.unipaas.management.gui.ItemTree;
import com.torrazo.unipaas.management.gui.MenuItem2;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.unipaas.management.gui.ProgramItem;
import com.torrazo.unipaas.management.gui.HelpTableParser.UrlHelpItem;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.unipaas.management.task.TaskInfo;
import com.torrazo.unipaas.management.tasks.ITask;
import com.torrazo.unipaas.util.GuiLog;
import com.torrazo.util.ActionParams;
import com.torrazo.util.DataTypes;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.InternalEvents;
import com.torrazo.util.Logger;
import com.torrazo.util.enums.Alignment;
import com.torrazo.util.enums.CancelMode;
import com.torrazo.util.enums.ExitReason;
import com.torrazo.util.enums.Priority;
import com.torrazo.util.enums.TargetTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

/**
 * Events manager implementation for the Rich Client.
 * This is the central Events Handler
 * Event sink that turns keys into actions and tracks the interaction mode. It keeps two stacks
 * that pushState and popState always change together: committed argument frames, and pending
 * frames that sit beside them (null until the first pending change).
 */
public class ActionHandler implements EventsManager {

    // Transaction mode codes
    private enum TransMode {
        /**
         * Each constant passes its code to the constructor, which registers the constant in
         * codeMap under that code; NONE is the mode until setTransMode switches to TRANS.
         */
        NONE(32),
        TRANS(84);

        /**
         * Enum constants are constructed before the enum's other static initializers run, so the
         * map is created lazily from the first constructor call; because the field has no
         * initializer, nothing later overwrites the map built then.
         */
        private static SparseArray<TransMode> codeMap;

        /**
         * Returns the code map, creating it on the first call; the second null check inside the
         * lock keeps two threads from each creating one.
         */
        private static SparseArray<TransMode> getByCode() {
            if (codeMap == null) {
                synchronized (TransMode.class) {
                    if (codeMap == null) {
                        codeMap = new SparseArray<ActionHandler.TransMode>();
                    }
                }
            }
            return codeMap;
        }

        private int code;

        /**
         * Keeps the code and registers this constant under it, so NONE ends up under 32 and TRANS
         * under 84.
         */
        TransMode(int mode) {
            code = mode;
            ActionHandler.TransMode.getByCode().put(mode, this);
        }
    }

    /**
     * Replaced by bindArguments with the parameters of the first matching handler before a handler
     * chain runs in processRequest.
     */
    private ArgumentList argumentList;

    /**
     * processRequest sets this to the event task's last focused control for the length of the
     * event and puts the earlier value back in its finally block; processEvents clears it after
     * each event, and getCurrentControl exposes it.
     */
    private FormControl currentControl;

    /**
     * The event task's current field while processRequest runs, restored in its finally block;
     * getCurrentTask derives its task from it, and processCommand's action 209 resets this field
     * to its original value.
     */
    private Field context;

    private KeyboardItem keyboardItem;

    /**
     * Set through setSilent; while true, isBlocked refuses every event that is not forced, and
     * processCommand skips its whole switch of internal actions.
     */
    private boolean suspended;

    /**
     * Raised by processAll for the length of its loop and put back afterwards; commitChanges marks
     * a task with 'T' only while it is false.
     */
    private boolean closing;

    /**
     * flush uses it to tell its first call from later ones: the first call only sets it, and each
     * call after that clears the lock, the stage, the record and the context and resets the
     * manager.
     */
    private boolean busy2;

    /**
     * Record lock flag: handleUpdateState sets it, isUpdatingRecord requires it, and
     * processRequest clears it before an active update handler runs and brings back the entry
     * value once the chain is done.
     */
    private boolean locked;

    private boolean waiting;

    // when true, events are aborted before they are handled
    private boolean aborted;

    private boolean halted;

    // the first control set as pending; kept until it is reset with null
    private FormControl focusedControl;

    private boolean idle;

    private boolean nested;

    /**
     * isEventAllowed checks action codes against it before processCommand runs them: NONE lets
     * only 37 through, NON_INTERACTIVE a short list, and any other mode, ALL included, lets every
     * code through; NONE also makes isBlocked true.
     */
    private EventsManager.InteractionMode interactionMode = EventsManager.InteractionMode.ALL;
    /**
     * TRANS from setTransMode until clearTransMode; while TRANS, checkTransEvent answers true for
     * any task.
     */
    private ActionHandler.TransMode mode = TransMode.NONE;

    /**
     * Record stage of the manager. commonHandlerAfter advances it for record and control prefix
     * and suffix events, but processRequest writes back the value it had on entry before
     * returning, so the new stage is seen only by code that runs in between; enterEvent copies it
     * into each event's stateInfo.
     */
    private EventsManager.Event state = EventsManager.Event.NONE;

    /**
     * Task whose records processRecord steps through, set by setRecordProcessing; getActiveItem
     * returns it, sameRecord compares it with an event's task, and processRequest restores it
     * together with the stage.
     */
    private Task currentRecord = null;

    /**
     * Events being handled, innermost on top: enterEvent, pushEvent and pushRtEvent push,
     * finishEvent and popEvent pop, and peekEvent, getLastEvent and getCurrentEvent return the
     * event handled now.
     */
    private Stack commandStack = new Stack();
    // the event handlers that run now, one within another
    private int handlersRunning;

    /**
     * Queued events, taken one by one in processEvents; dispatchRequest adds new ones, and
     * setQueueing, stopProcessing and reset empty or filter the queue.
     */
    private WaitingHeapQueue commandQueue = new WaitingHeapQueue();

    /**
     * Committed argument frames; the constructor pushes a first frame so peek always finds a top,
     * and pushState and popState add and remove one level together with parentStack.
     */
    private Stack committedStates = new Stack();

    /**
     * Pending frames, one level per level of committedStates; a level holds null until
     * setPendingValue, copyRecordsToPending or pushServerExecStack puts a frame there.
     */
    private Stack parentStack;

    private FormControl lastControl;
	/**
	 * Key being handled by handleKeyDown, matched there against the next and previous keys;
	 * processEvents sets it to null before each event.
	 */
	private KeyboardItem guiContext;
	/**
	 * Set by setProcessing and read back by isProcessingRemote.
	 */
	private boolean processingFlag;
	private FormControl savedControl;
	private boolean	    flagN;
	/**
	 * Set by setBusy; while true, isBlocked(Event2) skips the flow hand-over between tasks and
	 * takes the exit-and-prefix path instead.
	 */
	private boolean	    busy;
	// control that is in the process of getting focus
	private FormControl	focusingControl;

	/**
	 * processIntEvent reads it during a control suffix to decide whether the control restores its
	 * value, and clears it once the suffix is posted.
	 */
	private FormControl currentControl2;
	private boolean active;
	private boolean _userCommunicationDisabled;
   // raised while a sort/locate refresh is running, so that the fast navigation settings are kept
   private boolean inSortRefresh = false;
   private boolean commit = false;
  /**
   * Raised by raiseInternalEvent while it handles code 13 or 14, and lowered again in its finally
   * block.
   */
  private boolean isInCancel;

  private Layout layout;

  private Task m_currTask = null;

    /**
     * Starts both frame stacks one level deep, a committed frame and a null pending placeholder,
     * so peek on either never meets an empty stack, and installs the client callbacks; the
     * listener and handler have empty bodies, and the time provider reports
     * System.currentTimeMillis through getCurrentTime.
     */
    public ActionHandler() {

        committedStates.push(new ArgumentFrame());

        parentStack = new Stack();
        parentStack.push(null);
        lastControl = null;

        Callbacks.listener = new Callbacks.Listener() {

        };

        Callbacks.handler = new Callbacks.Handler() {

        };

        Callbacks.timeProvider = new Callbacks.TimeProvider() {

            @Override
            public long getTime() {
                return ActionHandler.this.getCurrentTime();
            }
        };
    }

    /**
     * The one place new events enter the queue: every post and add method ends here. An exception
     * from enqueue is printed and swallowed, so the event is lost but the caller goes on.
     */
    public final void dispatchRequest(Event2 event) {
        try {
            commandQueue.enqueue(event);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a keyboard event for the target control, or for the form's task when there is no
     * target, and queues it through the context's events manager; it runs only when the queue is
     * processed, which dispatch does right away.
     */
    @Override
    public final void addKeyboardEvent(GuiForm form, ControlBase target, GuiEnums.KeyModifier keyModifiers, int keyCode,
            int line, int column, String text, ActionParams params, boolean isHeader, String other, int eventToRaise) {
        Event2 event;
        if (target != null) {
            event = new Event2((FormControl) target, true);
        }
        else {
            event = new Event2((Task) form.getTask(), true);
        }
        event.setInternal(eventToRaise);

        KeyboardItem keyboardItem = new KeyboardItem(keyCode, keyModifiers);
        // A key on the header of a column or table marks the keyboard item with mode 1; header
        // keys without a target leave the item as it is.
        if (isHeader) {
            if (target != null) {
                if (target.isColumn() || target.isTable()) {
                    keyboardItem.setMode(1);
                }
            }
        }
        event.setKeyboardItem(keyboardItem);

        // Event 2003 reaches handleKeyDown through commonHandlerBefore, and handleKeyDown reads
        // the mouse text and line info stored here; any other event carries the extra string as
        // its value.
        if (eventToRaise == 2003) {
            event.setMouseData(line, column, text);
            event.setActionParams(params);
        }
        else {
            event.setValue(other);
        }

        ClientContext.getInstance().getEventsManager().dispatchRequest(event);
    }

    /**
     * Asks the server to format a value: an argument command goes on the task's queue and the
     * executor runs tasks and commands, after which the result the command left on the task is
     * read and then cleared, so a later call cannot see it.
     */
    public String formatValue(ITask ctrlInfo, int dspMask, String pic,
            Alignment align, int scale, String extProps) {
        Task task = (Task) ctrlInfo;
        ArgCommand cmd = CommandFactory.createArgCommand(task.getTaskId(),
                String.valueOf(dspMask), pic, align, scale, extProps);
        task.getManager().getCommandQueue().add(cmd);
        task.getExecutor().execute(ClientBase.ExecutionScope.TASKS_AND_COMMANDS);

        String value = task.getResultValue();
        task.setResultValue((String) null);
        return value;
    }

    /**
     * Re-checks the line of the focused control, but only for a task whose mode is 'C'; processAll
     * calls it after each round while its data is alive.
     */
    public final void refreshFocusedControl() {
        FormControl focusedControl = ActionHelper.getFocusedControl();

        if (focusedControl != null && focusedControl.getTask().getMode() == 'C') {

            checkNode(focusedControl, false);
        }
    }

    /**
     * Hands the value to the server through a result command on the task's queue, runs the
     * executor, then empties the context's return value.
     */
    public void assignValue(ITask ctrlInfo, String value) {
        Task task = (Task) ctrlInfo;
        ResultCommand cmd = CommandFactory.createResultCommand(task.getTaskId(), value);
        task.getManager().getCommandQueue().add(cmd);
        task.getExecutor().execute(ClientBase.ExecutionScope.TASKS_AND_COMMANDS);
        ClientContext.getInstance().setReturnValue("");
    }

    /**
     * A task in task mode 'C' that is open prepares to close and runs its record suffix (1004). If
     * that was not aborted and the task's previous mode was not 'C', the task returns to that
     * mode, its record prefix (1003) runs and it keeps the focus; otherwise it is exited. An
     * aborted task still open and not terminating is exited too, and except on that early return
     * the task and the context lose their current control.
     */
    public void handleClose(TaskInfo task) {
        Task taskBase = (Task) task;
        if ((taskBase.getTaskMode() == 'C') && taskBase.isOpened()) {
            taskBase.prepareClose();
            char mode = taskBase.getPreviousMode();
            sendAction(taskBase, 1004);
            if (!isAborted() && mode != 'C') {
                taskBase.setMode(mode);
                ((DataView) taskBase.getDataView()).setChanged(true);
                sendAction(taskBase, 1003);
                ((GridForm) taskBase.getForm()).setRowMode('C');
                taskBase.setCurrentControl((ControlBase) null);
                ClientManager.setFocusOnTask(taskBase, null, -1);
                return;
            }
            else {
                sendAction(taskBase, InternalEvents.EXIT_TASK);
            }
        }

        if (isAborted() && taskBase.isOpened() && !taskBase.isTerminating()) {
            sendAction(taskBase, InternalEvents.EXIT_TASK);
        }

        taskBase.setCurrentControl((ControlBase) null);
        ClientContext.getInstance().setFocusedControl((FormControl) null);
        ClientManager.setFocusOnTask(taskBase, null, -1);
    }

    /**
     * Runs one event to the end. The task's flow mode and direction and the manager's stage,
     * active record, lock and current control are saved on entry and put back on the way out.
     * commonHandlerBefore decides whether handlers may run; when it agrees, the matching handlers
     * run one by one, each possibly on its own event, and if the chain lets the event proceed
     * processCommand gives the client's default handling. commonHandlerAfter then updates the
     * stage and the form, and the pending work of ActionHelper runs at the end.
     */
    public final void processRequest(Event2 request, boolean canYield) {
        Event2 event = request;
        RequestChain chain = new RequestChain();
        Field savedContext = null;
        Task activeTask = null, task = null;
        EventsManager.Event savedState = null;
        RowNavigation.FlowMode pFlowMode = null;
        RowNavigation.FlowDirection pFlowDirection = null;
        FormControl savedControl = null;
        boolean savedLocked;

        task = request.getTask();
        savedControl = task.getLastFocusedControl();

        pFlowMode = task.getFlowMode();
        pFlowDirection = task.getFlowDirection();
        savedState = getState();
        activeTask = getActiveTask();

        savedLocked = locked;

        // && binds tighter than ||, so an internal event below 586 other than 240 is dropped when
        // the task does not list it among its user commands, even if forced, and also when it is
        // not forced while the manager is blocked; internal codes of 586 and up, and 240, are not
        // filtered here. Any other event type is dropped only when unforced and blocked.
        if (request.getType() == 'I') {
            if (request.internalEvent != 240 && request.internalEvent < 586
                    && (!task.getUserCommands().contains(request.internalEvent)
                            || !request.isForced() && isBlocked())) {
                return;
            }
        }
        else {
            if (!request.isForced() && isBlocked()) {
                return;
            }
        }

        FormControl prevControl = this.currentControl;

        currentControl = savedControl;
        // Without handlers this value stands: internal events of 1000 and up start with false, so
        // with no handler they get no processCommand, and every other event starts with true.
        // Example: an unhandled 1003 gets no default handling, an unhandled 33 does.
        boolean refresh = (request.getType() == 'I' && request.getInternalCode() >= 1000) ? false : true;

        try {
            // For codes 1005 to 1007 the task runs in STEP flow when it has neither a last-focused
            // nor a clicked control, otherwise in FAST, and the event's control becomes the task's
            // current control; the finally block restores the saved mode and direction.
            if (request.getInternalCode() == 1005 || request.getInternalCode() == 1006
                    || request.getInternalCode() == 1007) {
                if (task.getLastFocusedControl() == null && task.getClickedControl() == null) {
                    task.setFlowMode(RowNavigation.FlowMode.STEP);
                }
                else {
                    task.setFlowMode(RowNavigation.FlowMode.FAST);
                }
                prepareFlowEvent(request);
            }

            // enterEvent copies the stage into the event and pushes it; the finally block's
            // finishEvent pops it, and every swap inside the loop pops one event before pushing
            // the next, so the stack stays balanced.
            enterEvent(request);
            // false means commonHandlerBefore handled or refused the event itself; then no handler
            // runs, and commonHandlerAfter, told the same, returns at once.
            boolean commandPriority = commonHandlerBefore(request);
            savedContext = context;
            context = (Field) task.getCurrentField();

            boolean stopped = false;
            boolean restoreRecord = false;
            boolean restoreModes = false;

            // The arguments of the first matching handler are bound once, before the loop; later
            // handlers in the chain see the same argumentList.
            if (commandPriority) {
                chain.setEvent(request);

                EventHandler handler = chain.getNextHandler();
                if (handler != null) {
                    if (handler.getEvent() != null && handler.getEvent().arguments != null) {
                        bindArguments(handler.getEvent().arguments.getList(), task);
                    }
                }

                Event2 oldReq = null;

                while (handler != null) {
                    Task command = null;
                    boolean reenterPending = false;
                    try {
                        // the handler's task context is restored after the handler ran
                        command = handler.getTask().getContextTask();

                        // Internal events of 1000 and up other than 1008 run with the handler's
                        // own task as context task; all others take the event's task. The finally
                        // block restores the handler task's earlier context whatever the handler
                        // did.
                        if (event.getType() == 'I' && event.getInternalCode() >= 1000
                                && event.getInternalCode() != 1008) {
                            handler.getTask().setContextTask(handler.getTask());
                        }
                        else {
                            handler.getTask().setContextTask(event.getTask());
                        }

                        boolean alreadyUpdated = false;
                        char mode = handler.getEvent().getType();
                        // An active update handler ('U') runs with the lock released and is told
                        // the record is already updated; the lock mode returns after the chain,
                        // and when the manager is working on the event's task the record event is
                        // replayed too if the lock is set again by then.
                        if (mode == 'U' && handler.isActive()) {
                            locked = false;
                            if (sameRecord(handler.getEvent(), event)) {
                                alreadyUpdated = true;
                                restoreRecord = true;
                                restoreModes = true;
                            }
                            else {
                                alreadyUpdated = true;
                                restoreModes = true;
                            }
                        }

                        // the handler runs on its own event, the current one is resumed if it does not execute
                        if (!event.sameEvent(handler.getEvent())) {
                            // The current event is parked in oldReq and replaced, on the event
                            // stack as well, by a copy built from the handler's event;
                            // reenterPending records that it has to be put back if the handler
                            // does not execute.
                            Event2 newEvent = new Event2(handler.getEvent(), event);
                            oldReq = event;
                            event = newEvent;
                            finishEvent();
                            enterEvent(event);
                            reenterPending = true;
                        }

                        // The task is flagged as exiting only while the handler of a record suffix
                        // (1004) runs.
                        if (event.getType() == 'I' && event.getInternalCode() == 1004) {
                            event.getTask().setExiting(true);
                        }

                        fillEventInfo(event);

                        EventHandler.HandlerResult result;
                        // Counts nested handler runs for isInEventHandler and is lowered in
                        // finally, so a throwing handler does not leave the count raised.
                        handlersRunning++;
                        try {
                           result = handler.execute(event, canYield, alreadyUpdated);
                        }
                        finally {
                           handlersRunning--;
                        }

                        prepareEvent(event);

                        if (event.getType() == 'I' && event.getInternalCode() == 1004) {
                            event.getTask().setExiting(false);
                        }
                        // shouldProceed decides whether further handlers and the default handling
                        // run; wasExecuted tells whether the handler really ran on the substituted
                        // event, and when it did not the original event is entered again.
                        refresh = result.shouldProceed();
                        boolean reposition = result.wasExecuted();

                        if (!reposition && reenterPending) {
                            event = oldReq;
                            finishEvent();
                            enterEvent(event);
                            oldReq = null;
                            reenterPending = false;
                        }

                        // After each handler the task's held-back events are processed, except for
                        // code 1001; if that stops the flow the loop ends and both the default
                        // handling and commonHandlerAfter are skipped.
                        if (event.getInternalCode() != 1001 &&
                                (task.isStarted() && task.hasPendingEvents())) {
                            stopped = task.handlePendingEvents(true, false, false);
                            if (stopped) {
                                break;
                            }
                        }

                        // After an abort canRunCommand may repair the focus or display for this
                        // event; the chain stops here only when it reports that it refreshed the
                        // display.
                        if (isAborted()) {
                            if (canRunCommand(event)) {
                                break;
                            }
                        }
                    }
                    finally {
                        handler.getTask().setContextTask(command);
                    }

                    // A substituted event restarts the chain from that event, otherwise the next
                    // matching handler is taken; each further handler leaves a marker with the
                    // event's description in the flow monitor.
                    if (refresh) {
                        if (reenterPending) {
                            handler = chain.restartFrom(event);
                        }
                        else {
                            handler = chain.getNextHandler();
                        }

                        if (handler != null) {
                            FlowMonitorQueue.getInstance().addEventMarker(event.getDescription(true), 2);
                        }
                    }
                    else {
                        break;
                    }
                }

                // An event that the chain let through, and that held-back events did not stop,
                // gets the client's default handling.
                if (refresh && !stopped) {
                    handleUnprocessedEvent(event);
                }
            }

            if (!stopped) {
                commonHandlerAfter(event, commandPriority, refresh);
            }

            // Replays the record event when a same-record update handler ran and the lock was set
            // again, then drops the lock.
            if (restoreRecord && locked) {
                handleRecordEvent(event);
                locked = false;
            }

            // The stage and the active record return to their entry values, so the stage
            // commonHandlerAfter set lasts only until here.
            setStateAndRecord(savedState, activeTask);

            // restore record locking mode to the one entered in command
            if (restoreModes) {
                locked = savedLocked;
            }
        }
        finally {
            // Runs whatever was thrown: the current control and context come back and the event is
            // popped; for codes 1005 to 1007 the flow mode and direction return too, each passing
            // through NONE before the saved value is set.
            this.currentControl = prevControl;

            context = savedContext;
            finishEvent();

            if (event.getInternalCode() == 1005 || event.getInternalCode() == 1006
                    || event.getInternalCode() == 1007) {
                task.setFlowMode(RowNavigation.FlowMode.NONE);
                task.setFlowMode(pFlowMode);
                task.setFlowDirection(RowNavigation.FlowDirection.NONE);
                task.setFlowDirection(pFlowDirection);
            }
        }

        // Pending work collected by ActionHelper runs once the event is over, but only for a task
        // still open or aborting.
        if (task.isOpened() || task.isAborting()) {
            ActionHelper.getInstance().processPending();
        }
    }

    /**
     * Activation of a control by the user, in this order: focus, then event 242 (or only a visited
     * mark for some buttons), then the new value for non-button controls, then the control event;
     * an abort after any step ends it. mode doubles as the row for focusControl, and raiseOnChange
     * as both its focus-invoke switch and processControlEvent's end-edit switch.
     */
    public final void activate(ControlBase ctrl, String value, int mode, boolean raiseOnChange) {
        final FormControl control = (FormControl) ctrl;

        Task task = (Task) control.getTask();
        boolean cTaskWasNavigated = task.wasNavigated();
        // A tab control that is hidden or not read-only keeps its selection, the screen focus goes
        // back to the focused control, and the activation ends.
        if (control.getType() == GuiEnums.ControlType.CTRL_TYPE_TAB
                && (!(control.isVisible()) || !(control.isReadOnly(false)))) {
            control.restoreSelection();

            FormControl activeControl = ActionHelper.getFocusedControl();
            if (activeControl != null) {
                ClientManager.setFocusOnControl(activeControl, -1);
            }

            return;

        }
        // A button whose property 395, read as a TargetTask, is TASK_IN_FOCUS works on the
        // context's current task and gets it as its target task.
        if (control.getType() == GuiEnums.ControlType.CTRL_TYPE_BUTTON) {
            Event2 event = new Event2(control);
            TargetTask eval;
            eval = TargetTask.fromValue(control.getProperty(395).getValue());
            if (event.getType() == 'I' && (event.internalEvent == 33 || event.internalEvent == 393)) {
                if (eval == TargetTask.TASK_IN_FOCUS) {
                    task = ClientContext.getInstance().getCurrentTask();
                }
                cTaskWasNavigated = task.wasNavigated();
                task.setNavigated(true);
            }
            if (eval == TargetTask.TASK_IN_FOCUS) {
                control.setTargetTask(ClientContext.getInstance().getCurrentTask());
            }
        }

        // The focus moves first; the navigated flag saved above is then put back, so the focus
        // move does not leave it changed.
        this.handleControlFocus(control, mode, raiseOnChange);
        task.setNavigated(cTaskWasNavigated);

        if (this.aborted) {
            return;
        }

        boolean isReadonlyMode = control.isReadOnly(false);
        // A writable button bound to a field with property 433 set raises no 242; when it is a
        // hyperlink it is only marked as a visited link.
        if (control.getType() == GuiEnums.ControlType.CTRL_TYPE_BUTTON && control.getField() != null
                && control.getBooleanProperty(433, false, mode) && !isReadonlyMode) {
            if (control.isHyperlink() && !isReadonlyMode) {

                GuiCommands.addCommand(GuiEnums.UiCommand.SET_TAG_DATA_LINK_VISITED, control, mode, false);
            }
        }
        else {
            if (control.getType() == GuiEnums.ControlType.CTRL_TYPE_BUTTON && !isReadonlyMode) {
                Task formTask = (Task) control.getForm().getTask();
                // A writable button on a subform whose task is a parent of the current task
                // switches off the subform's refresh.
                if (formTask.isSubForm()) {
                    boolean isTreeNavigation;
                    Task CurrentTask = ClientContext.getInstance().getCurrentTask();

                    if (formTask != CurrentTask) {
                        if (formTask.isParentOf(CurrentTask)) {
                            isTreeNavigation = true;
                        }
                        else {
                            isTreeNavigation = false;
                        }
                        if (isTreeNavigation) {
                            formTask.setRefreshNeeded(false);
                        }
                    }
                }
            }
            if (control.isHyperlink()) {
                GuiCommands.addCommand(GuiEnums.UiCommand.SET_TAG_DATA_LINK_VISITED, control, mode, true);
            }
            // Every other control raises 242 at once, recorded as the clicked control.
            Event2 event = new Event2(control);
            ClientManager.setClickedControl(control);
            event.setInternal(242);

            processRequest(event, false);

            if (this.aborted) {
                return;
            }
        }

        // Non-button controls take the value; buttons get theirs through the 242 handling.
        if (control.getType() != GuiEnums.ControlType.CTRL_TYPE_BUTTON) {
            ActionHandler.this.setControlValue(control, mode, value);
        }

        if (this.aborted) {
            return;
        }

        processControlEvent(control, mode, raiseOnChange);
    }

    public final void sendAction(TaskInfo activityNode, int action) {
        applyAction(activityNode, action, false);
    }

    /**
     * For a record prefix (1003) of a subform not shown for the first time, the refresh mode
     * becomes REFRESH with updateTask and SET_FOCUS without; with updateTask, event 559 goes
     * first. A task with a view finishes its record (1003) or itself (1004) directly and refreshes
     * its form, so no handlers run for those codes; any other code, and any code on a task without
     * a view, is dispatched at once.
     */
    public final void applyAction(TaskInfo activityNode, int action, boolean updateTask) {
        Task task = (Task) activityNode;

        if ((action == 1003) && task.isSubForm() && task.getRefreshMode() != RowNavigation.RefreshMode.FIRST_TIME) {
            task.setRefreshMode(updateTask ? RowNavigation.RefreshMode.REFRESH : RowNavigation.RefreshMode.SET_FOCUS);
        }

        if (updateTask) {
            sendAction(activityNode, 559);
        }

        if (task.hasView()) {
            if (action == 1003 || action == 1004) {
                if (action == 1003) {
                    task.finishRecord(updateTask);
                }
                else {
                    task.finishTask();
                }

                if (task.getForm() != null) {
                    if (action == 1003) {
                        ((GridForm) task.getForm()).setRowMode('C');
                    }
                    task.getForm().refreshDisplay(true);
                }
            }
            else {
                dispatchEvent(task, action, Priority.NORMAL);
            }
        }
        else {
            dispatchEvent(task, action, Priority.NORMAL);
        }
    }

    /**
     * Runs the control's action now: NORMAL priority sends it through the CancelMode overload of
     * dispatchNode, which processes it without queueing.
     */
    public final void applyControlAction(ControlBase control, int action) {
        dispatchNode((FormControl) control, action, Priority.NORMAL);
    }

    @Override
    public final boolean isAborted() {
        return (aborted);
    }

    /**
     * Returns the focused-control field, which setPendingNode, setFocusedControl and
     * setCurrentWindow all write; its meaning depends on which of them set it last.
     */
    public final ControlBase currentWindow() {
        return focusedControl;
    }

    /**
     * Collects the container controls of the second control up to the ancestor it shares with the first one
     * and returns that common ancestor, or null if there is none.
     */
    public final ControlBase collectSiblings(ArrayList<ControlBase> list, ControlBase control1, ControlBase control2) {
        // First walk: from the container of control2's form outward, each container that control1
        // lies outside of is collected; the walk stops at the first container that holds control1,
        // which is then the common ancestor.
        list.clear();

        FormControl sibling = (FormControl) control2.getForm().getContainerControl();

        while ((sibling != null) && ((FormControl) control1).isOutsideOf(sibling)) {
            list.add(sibling);
            sibling = (FormControl) ((GridForm) sibling.getForm()).getContainerControl();
        }

        // When control2's chain never reached a container holding control1, control1's chain is
        // walked instead, looking for a container whose task matches a collected one; the list is
        // cut to the entries before that match. Example: collected [A, B, C] with a match at B
        // leaves [A].
        if (sibling == null) {
            sibling = (FormControl) control1.getForm().getContainerControl();
            boolean markFound = false;

            ControlBase commonControl = null;
            while ((sibling != null) && ((FormControl) control2).isOutsideOf(sibling)) {
                // is it a common ancestor
                for (int index = 0; index < list.size(); index++) {
                    commonControl = list.get(index);
                    if (commonControl.getTask() == sibling.getTask()) {
                        // remove all elements up to common ancestor
                        while ((list.size() != 0) && (list.size() > index)) {
                            list.remove(index);
                        }
                        markFound = true;
                        break;
                    }
                }

                if (markFound) {
                    break;
                }

                sibling = (FormControl) ((GridForm) sibling.getForm()).getContainerControl();
            }

            // no common ancestor links were found
            if (!markFound) {
                sibling = null;
            }
        }

        // No ancestor found: the list is emptied and null returned.
        if (sibling == null) {
            list.clear();
        }

        return sibling;
    }

    /**
     * Updates each control from the successor of the given one (or from the form's first control
     * when none is given) to the form's last control, and returns false if that was cancelled; an
     * empty or reversed range updates nothing and returns true. The task's flow direction is put
     * back either way.
     */
    public final boolean isReachable(AbstractTask task, ControlBase control) {
        Task tmpTask = (Task) task;
        GridForm form = (GridForm) tmpTask.getForm();
        FormControl initial, ctrl;
        RowNavigation.FlowDirection pFlowDirection;

        pFlowDirection = tmpTask.getFlowDirection();
        if (control == null) {
            initial = form.getFirstControl();
        }
        else {
            initial = form.getNextControl((FormControl) control,
                    RowNavigation.FlowDirection.FORE);
        }

        boolean result = true;
        if ((initial != null) && ((ctrl = form.getLastControl()) != null) && (form.indexOf(initial) > -1) &&
                (form.indexOf(ctrl) > -1) && (form.indexOf(initial) <= form.indexOf(ctrl))) {
            result = flushRange(tmpTask, null, initial, ctrl);
        }

        // restore initial direction
        tmpTask.setFlowDirection(RowNavigation.FlowDirection.NONE);

        tmpTask.setFlowDirection(pFlowDirection);

        return result;
    }

    /**
     * Shows the translated message in a message box on the task's top window, then exits the task.
     */
    public final void showError(AbstractTask t, String message) {
        Task task = (Task) t;
        message = ClientContext.getInstance().translate(message);
        GuiCommands.showMessageBox(task.getTopWindow(), "Error", message, 16);
        sendAction(task, InternalEvents.EXIT_TASK);
    }

    /**
     * The first call only sets busy2; each later call clears the lock, stage, record and context
     * and resets the manager, emptying the event stack and the queue and clearing the abort and
     * stop flags.
     */
    public final void flush() {

        if (busy2) {
            locked = false;

            state = EventsManager.Event.NONE;
            currentRecord = null;
            context = null;
            reset(true);
        }
        busy2 = true;
    }

    /**
     * Queues an internal event of the task; it runs when processEvents next takes it.
     */
    public final void postAction(TaskInfo task, int action) {
        Event2 event = new Event2((Task) task);
        event.setInternal(action);

        dispatchRequest(event);
    }

    public final void postControlAction(ControlBase control, int action) {
        Event2 event = new Event2((FormControl) control);
        event.setInternal(action);

        dispatchRequest(event);
    }

/**
 * The second argument goes to the event's constructor and the third becomes its internal code;
 * addInternalEventAtLine passes the line and the code in that order.
 */
@Override
public final void postValueEvent(ControlBase ctrlBase, int eventName, int intValue) {
	FormControl ctrl = (FormControl)ctrlBase;
	Event2 evt = new Event2(ctrl, eventName, false);
	evt.setInternalCode(intValue);
	dispatchRequest(evt);
}

/**
 * Queues an internal event of the control carrying the given priority.
 */
@Override
public final void postDataEvent(ControlBase ctrlBase, int eventName, Priority priority) {
	FormControl ctrl = (FormControl)ctrlBase;
	Event2 evt = new Event2(ctrl);
	evt.setInternalCode(eventName);
	evt.setPriority(priority);
	dispatchRequest(evt);
}

/**
 * The text travels as the event's single UNICODE argument.
 */
@Override
public final void postTextEvent(ControlBase ctrlBase, int eventName, String text) {
	FormControl ctrl = (FormControl)ctrlBase;
	Event2 evt = new Event2(ctrl, true);
	evt.setInternalCode(eventName);
	ExpValue[] expVals = {new ExpValue(DataTypes.FieldType.UNICODE, false, text)};
	evt.setArguments(new ArgumentList(expVals));

	dispatchRequest(evt);
}

/**
 * The value goes to the event's constructor and the type becomes its internal code;
 * addControlEvent calls this with the line as the value.
 */
@Override
public final void postDeferredEvent(ControlBase ctrlBase, int type, int intValue) {
	FormControl ctrl = (FormControl)ctrlBase;
	Event2 evt = new Event2(ctrl, intValue, true);
	evt.setInternalCode(type);
	dispatchRequest(evt);
}

	/**
	 * Like postDeferredEvent with a flag added; addInternalEvent(ctrl, line, code, flag) feeds it.
	 */
	public final void postFlaggedEvent(ControlBase ctrlBase, int intValue, int type, boolean flag) {
		FormControl ctrl = (FormControl)ctrlBase;
		Event2 evt = new Event2(ctrl, intValue, true);
		evt.setInternalCode(type);
		evt.setFlag(flag);
		dispatchRequest(evt);
	}

/**
 * Queues an event that carries the set of selected controls.
 */
public final void postListEvent(ControlBase ctrlBase, int eventType, ArrayList<ControlBase> selectedSet) {
	FormControl ctrl = (FormControl)ctrlBase;
	Event2 evt = new Event2(ctrl, selectedSet, true);

	evt.setInternalCode(eventType);
	
	dispatchRequest(evt);

}

/**
 * Only the first element of result is used, in its string form; a null or empty array, or a null
 * first element, leaves the event without a value.
 */
@Override
public final void postArgsEvent(ControlBase ctrlBase, int intValue, int programId, Object[] result) {
	FormControl ctrl = (FormControl)ctrlBase;
	Event2 evt = new Event2(ctrl, true);
	evt.setInternalCode(intValue);
	// the event carries the control's new value (the index picked)
	if (result != null && result.length > 0 && result[0] != null)
		evt.setValue(result[0].toString());
	dispatchRequest(evt);
}

@Override
public final void postEvent(AbstractTask taskItem, int intValue) {
	Task task = (Task)taskItem;
	Event2 evt = new Event2(task, true);
	evt.setInternalCode(intValue);
	dispatchRequest(evt);
}

/**
 * returns first not executed command in the waiting queue
 */
private Event2 peekQueuedEvent() {
	return (Event2) commandQueue.peek();
}

/**
 * @return the state
 */
private EventsManager.Event getState() {
	return state;
}

/**
 * @param state the state to set
 * @param record the record to set
 */
private void setStateAndRecord(EventsManager.Event state, Task record) {
	this.state = state;
	setCurrentRecord(record);
}

/**
 * @return the task whose record is currently being updated
 */
public Task getActiveItem() {
	return currentRecord;
}

/**
 * @param record the currentRecord to set
 */
private void setCurrentRecord(Task record) {
	this.currentRecord = record;
}

/**
 * @param item
 * @return true if we are currently updating the received item, false if not
 */
public final boolean isUpdatingRecord(Task item) {
	// True only while the lock is set, the stage is pre-update and the item is the task being
	// worked on.
	return locked && getState() == EventsManager.Event.RECORD_PRE_UPDATE && item == getActiveItem();
}

/**
 * lineSwitch is true for a null control, or for a parkable one when staying outside is not allowed
 * or the control is repeatable (&& binds tighter than ||). Otherwise the control's line is checked
 * with 'N': a failed check refreshes the task, except after an abort, where the abort is cleared,
 * the task goes to record level, and it is refreshed only if neither a 'P' nor an 'N' check
 * passes.
 */
private void checkNode(FormControl ctrl, boolean allowStayOutside) {
	boolean lineSwitch = (ctrl == null) || ctrl.isParkable(ClientContext.getInstance().isMapNavigation()) && (!allowStayOutside || ctrl.isRepeatable());
	if (!lineSwitch) { // no line switch
		GridForm gf = (GridForm) ctrl.getForm();
		if (!gf.checkLine(ctrl,'N'))
		{
			if (wasCancelled()) {
				// setQueueingOn(false) clears the aborted flag, since setQueueing sets that flag
				// to its argument.
				setQueueingOn(false);
				((Task)ctrl.getTask()).setLevel('R');
				if(!gf.checkLine(ctrl,'P') && !gf.checkLine(ctrl,'N')){
					refreshTask(ctrl.getTask());
				}
			}
			else {
				refreshTask(ctrl.getTask());
			}
		}
	}
	else if (ctrl == null) {
		// With no control, the focused task goes to record level and drops its pending refresh.
		Task focusedTask = ClientContext.getInstance().getFocusedTask();
		if (focusedTask != null) {
			focusedTask.setLevel('R');
			focusedTask.setPendingRefresh(false);
			ActionHelper.getLastFocusedControl();
		}
	}
}

/**
 * process all events in queue until the given data is aborted
 * @param tableMGData
 */
@Override
public final void processAll(MGData tableMGData){
	// Every action is allowed (ALL) and closing is raised while the loop runs, and a new frame
	// level is pushed and popped around it; both settings return afterwards. Each round blocks
	// until an event is queued, drains the queue, re-checks the focused control if the data lives
	// on, and clears the context's pending names.
	EventsManager.InteractionMode oldDirection = getInteractionMode();
	boolean oldClosing = closing;
	setInteractionMode(EventsManager.InteractionMode.ALL);
	closing = true;
	pushState();
	while(!tableMGData.isAborted()) {
		commandQueue.activate();
		// the loop sleeps until the user's actions queue an event
		commandQueue.waitForElement();
		processEvents(tableMGData, 0);
		if(!tableMGData.isAborted()){
			refreshFocusedControl();
		}
		clearPendingUpdates();
	}
	popState();
	setInteractionMode(oldDirection);
	closing = oldClosing;
}

/**
 * posts record events for the given task and processes them, one record at a time
 * @param tableMGData
 * @param recordAnalyze -- task needed for processing
 */
public final void processRecord(MGData tableMGData, final Task recordAnalyze ){
	// The manager turns non-interactive while the task is in process. Each round runs event 1018
	// at once on a task in mode 'D', otherwise 1017, then handles at most one counted queued
	// event; the loop ends only when the data aborts, and then the interaction mode and closing
	// flag return.
	EventsManager.InteractionMode oldDirection = getInteractionMode();
	boolean oldClosing = closing;
	setRecordProcessing(recordAnalyze.isInProcess(), recordAnalyze);

	pushState();
	while(!tableMGData.isAborted()) {
		if(recordAnalyze.getMode() == 'D'){
			handleInternalEvent(recordAnalyze, 1018);
		} else {
			handleInternalEvent(recordAnalyze, 1017);
		}				
		if(!tableMGData.isAborted() && recordAnalyze.isInProcess()) {
			processEvents(tableMGData,1);
		}
	}
	popState();
	setInteractionMode(oldDirection);
	closing = oldClosing;
}



/** Implements the single cycle of the event tracking
 * 
 * @param tableMGData
 * @param recordsNumber - maximal number of records to process, 0 for no limit
 */
public final void processEvents(MGData tableMGData, long recordsNumber) {
	// A leftover abort is cleared first: setQueueingOn(false) sets the aborted flag to false.
	setQueueingOn(false);

	long recordsCount = 0;
	long elapsedTime = 0;

	// process all commands in queue
	while (!commandQueue.isEmpty() && !aborted && (recordsNumber==0 || recordsCount < recordsNumber)) {
		// the event is taken off the queue, or the loop would meet it again
		Event2 currEvt = (Event2) commandQueue.take();
		// a stop of the flow that the event before left (a refused value) does not stop this one
		setStopExecution(false);
		if (currEvt != null && currEvt.isActive()) {
			elapsedTime = GeneralUtils.getElapsedTime();

			// handle next event
			guiContext = null;
			// handle answers true when the event needs nothing more and the loop moves on, except
			// for 2004 and 249, which go on to processRequest; a false answer for a task with live
			// data, unless the event is ignored or is 2009 or 2010, makes that task's data
			// current.
			boolean result = currEvt.handle(tableMGData);
			if( (result && currEvt.getInternalCode() != 2004 && currEvt.getInternalCode() != 249)){
				continue;
			}else if( !currEvt.isIgnored() && !result &&
					  currEvt.getInternalCode() != 2009 &&
					  currEvt.getInternalCode() != 2010   && 
					  currEvt.getTask() != null
					  && !currEvt.getTask().getMGData().isAborted()){
				MGDataManager.getInstance().setCurrentIndex(currEvt.getTask().getMGData().getId());
			}
		}
		
		// The current data must be alive: an aborted one is replaced by its nearest live parent,
		// each step becoming current.
		MGData currMgData = MGDataManager.getInstance().getCurrentMGData();
		
		if(currMgData!=null){
			// skip aborted data, moving up to its parents
			while(currMgData!=null && currMgData.isAborted()){
				currMgData = currMgData.getParent();
				if(currMgData!=null){
					MGDataManager.getInstance().setCurrentIndex(MGDataManager.getInstance().indexOf(currMgData));
				}
			}
		}else{ // try to find the data through the parents of the event's task
			// With no current data, the ancestors of the event's task are searched for live data,
			// which becomes current; none found ends the loop below.
			Task eventTask = currEvt.getTask();
			
			while((currMgData == null && eventTask!=null && eventTask.getParent()!=null)){
				eventTask = eventTask.getParent();	
				currMgData = eventTask.getMGData();
				if(currMgData.isAborted()){
					currMgData = null;
				}
				if(currMgData!=null){
					MGDataManager.getInstance().setCurrentIndex(MGDataManager.getInstance().indexOf(currMgData));
				}
			}
		}
		
		if(currMgData == null){
			break;
		}
		
		Task eventTask;
		// an event without a task is attached to the first focused task that is neither aborting nor closed
		if(currEvt.getTask() == null){
			for(eventTask = ClientContext.getInstance().getFocusedTask(); eventTask!= null && (eventTask.isAborting() || eventTask.isClosed()); eventTask = eventTask.getParent()){
			}
			if(eventTask!=null){
				currEvt.setControl(eventTask.getLastParkedControl());
				currEvt.setTask(eventTask);
			}
		}else{
			eventTask = currEvt.getTask();
		}
		
		// process current event
		if (eventTask != null) {
			// processRequest runs the event now, and finish queues a table refresh for every task
			// of the current data.
			processRequest(currEvt, false);
			finish();
		}
		
		// After each event ActionHelper updates, the current control is cleared, and the pending
		// commands of the event's task, or of main program 0 when there was no task, are dropped.
		ActionHelper.getInstance().update();
		
		currentControl = null;
		
		if(eventTask != null){
			eventTask.getPendingCommands().clear();
		}else{
			MGDataManager.getInstance().getMainProgram(0).getPendingCommands().clear();
		}

		if (currEvt != null && currEvt.isActive() && elapsedTime > 0) { // completed an event
			elapsedTime = GeneralUtils.getElapsedTime() - elapsedTime;

		}

		// increase number of processed events
		if (recordsNumber > 0 && currEvt != null && currEvt.getType() == 'I' && currEvt.internalCode < 586) {
			recordsCount++;
		}
	}
}

/**
 * refreshes the tables of the tasks of the current data
 */
public final void finish() {
	// Queues a REFRESH_TABLE for the table control of each task form in the current data; the loop
	// stops if the data aborts midway.
	MGData mgData = MGDataManager.getInstance().getCurrentMGData();
	if (mgData != null && !mgData.isAborted()) {
		for (int i = 0; i < mgData.getTasksCount(); i++) {
			if(mgData.isAborted()){
				break;
			}
			GridForm gf = (GridForm)mgData.getTask(i).getForm();
			if (gf != null && gf.hasTable()) {
				FormControl tbl = (FormControl)gf.getTableControl();
				if (tbl != null) {
					GuiCommands.addTableCommand(GuiEnums.UiCommand.REFRESH_TABLE, tbl, 0, false);
				}
			}
		}
	}
}

/**
 * Handles internal events that need special treatment.
 * 
 * @param evt
 * @return true if the record display was refreshed
 */
private boolean canRunCommand(Event2 evt) {
	// Repairs the focus or display after an aborted event; when nothing was aborted it returns
	// false at once. A true result means the display was refreshed, which makes processRequest
	// stop the handler chain.
	boolean handled = false;
	if (!wasCancelled())
		return handled;
	Task task = evt.getTask();
	FormControl ctrl = evt.getControl(), lastCtrl = null;
	lastCtrl = ActionHelper.getLastFocusedControl();
	boolean dataChanged = false;
	if (evt.getType() == 'I') {
		switch (evt.getInternalCode()) {
			// 295 tells the table that its view refresh is done, when the event asked for one.
			case 295:
				if (evt.isViewRefresh()) {
					GuiCommands.addCommand(GuiEnums.UiCommand.VIEW_REFRESH_DONE, task.getForm().getTableControl());
				}
				break;
			// 1001 and 1003 refresh the task's display and report it.
			case 1001:
			case 1003:
				dataChanged = true;
				break;
			// 1004 resets the focused control and then sets it to the task's last parked control.
			case 1004:
				setFocusedControl(null);
				setFocusedControl(task.getLastParkedControl());
				break;
			// 1005 clears the abort while it repairs the focus, and at the end setQueueingOn(true)
			// empties the queue and sets the abort again.
			case 1005:
				setQueueingOn(false);
				task.setEditing(false);
				// No last focused control: the form is validated with no current field; when that
				// fails, the event's control is parked and focused and the control prefix runs
				// again backward, on the control's linked parent or on the control itself. The
				// display is refreshed in both outcomes.
				if (lastCtrl == null)
				{
					task.setCurrentField((TaskField) null);
					if(!ActionHelper.getInstance().validate((GridForm) task.getForm(), ErrorCodes.ERR_NO_ERROR)){
						FormControl palId = ctrl.getLinkedParent();
						palId = (palId != null) ? palId : ctrl;
						task.setLastParkedControl(ctrl);
						setFocusedControl(null);
						setFocusedControl(ctrl);
						task.setDirection(RowNavigation.FlowDirection.NONE);
						task.setDirection(RowNavigation.FlowDirection.BACK);
						applyControlAction(palId, 1005);
					}
					dataChanged = true;
				}
				else 
				{
					// With a last focused control its field becomes current and a direction is
					// chosen: lineSwitch is false only for a control whose field id is not above
					// the last one's, on the same form and selected line. Example: ids 3 and 5 on
					// the same form and line give FORE; ids 7 and 5 give BACK.
					RowNavigation.FlowDirection dflowDir = task.getDirection();
					task.setCurrentField(lastCtrl.getField());
					// stay on the same line only when moving forward within the same form and line
					boolean lineSwitch = !(ctrl.getField().getId() <= lastCtrl.getField().getId() && !ctrl.isInDifferentForm(lastCtrl)
							&& ((GridForm)task.getForm()).getSelectedLine() == ctrl.getForm().getDisplayLine());
					task.setDirection(RowNavigation.FlowDirection.NONE);
					task.setDirection(lineSwitch ? RowNavigation.FlowDirection.BACK : RowNavigation.FlowDirection.FORE);

					// The neighbour of the event's control in that direction gets the control
					// prefix; with none, the screen focus returns to the last focused control. The
					// saved direction comes back afterwards.
					FormControl firstControl = ctrl.getNextControl(task.getDirection());
					if (firstControl != null) {
						ClientManager.setPreviousControl((ControlBase) null);
						task.setLastParkedControl(ctrl);
						setFocusedControl(null);
						setFocusedControl(ctrl);
						applyControlAction(firstControl, 1005);
					}
					else {
						ClientManager.setFocus(lastCtrl,-1);
					}
					task.setDirection(RowNavigation.FlowDirection.NONE);
					task.setDirection(dflowDir);
				}
				setQueueingOn(true);
			 break;
			// 1006 only ends the control's in-edit state.
			case 1006:
				ctrl.setInEdit(false);
				break;
			// 1007 moves the focus to the event's control when it is neither the last focused nor
			// the task's current one; in map navigation a control without property 269 sends the
			// prefix to the last focused control instead.
			case 1007:
				if (ctrl != ActionHelper.getLastFocusedControl() && task.getCurrentControl() != ctrl) {
					setQueueingOn(false);
					setFocusedControl(ctrl);
					task.setLastParkedControl(ctrl);
					ClientManager.setPreviousControl((ControlBase) null);
					task.setEditing(false);
					if (ClientContext.getInstance().isMapNavigation() && !ctrl.checkProp(269, true) && lastCtrl != null) {
						applyControlAction(lastCtrl, 1005);
					} else {
						applyControlAction(ctrl, 1005);
					}
					setQueueingOn(true);
				}
				break;
			default:
				break;
		}

		if (dataChanged) {
			task.refreshDisplay(true, false, true);
			handled = true;
		}
	}
	return handled;
}

/* returns true if updating state event had handled
 */
private boolean handleUpdateState(EventContext currEvent, Event2 evt) {
	// Handles an event arriving in a record stage, stored in its stateInfo, and returns true; with
	// no stage (code 0 or NONE) or for a repeated event it does nothing and returns false. It sets
	// the lock, remembers the id of an inserted computed record, ends any control edit with a
	// control suffix, runs the record suffix at record level and, for a post-update stage at task
	// level, the record prefix.
	EventsManager.Event lastEvent = currEvent.stateInfo.getLastState();
	boolean hasFld = false;
	if ((lastEvent != EventsManager.Event.fromCode(0)) && (lastEvent != EventsManager.Event.NONE) && !evt.isRepeated()) {
		locked = true;
		int fldValue;
		Task currRecord = evt.getTask();
		Record rec = currRecord.getLocalData().getCurrentRecord();
			if (rec != null && rec.getMode() == RecordMode.INSERT && rec.isComputed()) {
				fldValue = rec.getRecordId();
				hasFld = true;
			} else {
				fldValue = 0;
			}
			// A stage other than EDITING with the task still at control level means the last
			// parked control has not run its suffix yet.
			if (lastEvent != EventsManager.Event.NONE && lastEvent != EventsManager.Event.EDITING && currRecord.getLevel() == 'C') // if end_edit have not yet performed on the last modified control
			{
					FormControl fctrl = currRecord.getLastParkedControl();
					if (fctrl != null)
					applyControlAction(fctrl, 1006);
			}
			// Pre- and post-update stages at record level run the record suffix; a task left in
			// mode 'C' goes to 'M' unless aborted.
			if ((lastEvent == EventsManager.Event.RECORD_PRE_UPDATE || lastEvent == EventsManager.Event.RECORD_POST_UPDATE) &&
				currRecord.getLevel() == 'R') {
					handleInternalEvent(currRecord, 1004);
					if (currRecord.getMode() == 'C') {
						if (!aborted) {
							currRecord.setMode('M');
						}
					}
					// An aborted suffix on the same inserted record, with the task still in mode
					// 'C', resets it to an empty insert.
					Record rec1 = currRecord.getLocalData().getCurrentRecord();
					//Restore situation before Ins done in in prefix if Ins was aborted
					if(rec1 != null && aborted && 
							hasFld && fldValue == rec1.getRecordId() && currRecord.getMode() == 'C'){
							rec1.reset();
							rec1.setMode(RecordMode.INSERT);
					}
			}
			if (lastEvent == EventsManager.Event.RECORD_POST_UPDATE && !aborted  && currRecord.getLevel() == 'T') {
				handleInternalEvent(currRecord, 1003);
			}

			// In the EDITING stage the text on screen becomes the control's value, after a
			// direct-update control refreshes directly.
			if (lastEvent == EventsManager.Event.EDITING) {
				FormControl ctrl = evt.getControl();

				if ( ctrl != null && ctrl.getField() != null && (ctrl.isTextControl() || ctrl.isRichEditControl())) {
					String dataStr = ClientManager.getControlText(ctrl);
					if (ctrl.isDirectUpdate())
						ctrl.refreshDirect();
					else {
						ctrl.getDisplayValue();
					}
					ctrl.setValue(dataStr, true);
				}
			}
			return true;
		}
	return false;
}

/**
 * Replays the record event after a same-record update handler ran. A pre-update stage finishes the
 * record and redraws it when the task has no 'P' handler, is not aborting and matches "A"; any
 * stage but post-update runs the record prefix of a task at task level; the last focused control
 * runs its prefix again unless editing, and in the editing stage the event control's field is
 * refreshed.
 */
private void handleRecordEvent(Event2 evt){
	EventsManager.Event lastEvent = evt.stateInfo.getLastState();
	Task currRecord = evt.getTask();
	if (lastEvent == EventsManager.Event.RECORD_PRE_UPDATE) {
		updateTaskRecord(currRecord, true);	
		if (!currRecord.hasHandler('P') && !currRecord.isAborting() && 
			currRecord.matchesProperty("A")) {
			currRecord.refreshDisplay(true, false, false);
		}
	}
	
	if (lastEvent != EventsManager.Event.RECORD_POST_UPDATE ) {
		Task currTask = evt.getTask();
		if (currTask.getLevel() == 'T') {
			handleInternalEvent(currTask, 1003);
		}

	}
	FormControl lastFormControl = ActionHelper.getLastFocusedControl();
	if (lastFormControl != null) {
		if (lastEvent != EventsManager.Event.EDITING) {
			applyControlAction(lastFormControl, 1005);

		}
	}	
	if (lastEvent == EventsManager.Event.EDITING) {
		FormControl ctrl = evt.getControl();

		if ( ctrl!=null && ctrl.getField() != null ) {
			((Field)ctrl.getField()).refresh();
		}
	}
}
	
/**
 * Dispatches the event to the matching event handlers of the given list.
 * @param handlers - an object which contains list of eventHandlers.
 * @param evt - an event to be dispatched.
 */
public final void dispatchEvent(HandlerList handlers, Event2 evt) {
	// The event is pushed for the handlers and popped in finally even if one throws; an event of
	// type 'E' goes to every handler, others only to handlers matching its task, control or form.
	try {
		pushEvent(evt);
		for (int i = 0; i < handlers.size(); i++) {
			EventHandler eh = handlers.get(i);
			if (evt.getType() == 'E' ||
					eh.matchesTask(evt) || eh.matchesControl(evt) || eh.matchesForm(evt))
					eh.execute(evt, false, false);
		}
	}finally {
		popEvent();
	}
}

/**
 * A fresh event for the task and control carries the key, any typed text and the original's line
 * info, value and origin through processRequest. After an abort the focus returns to the context's
 * focused control; the forms are refreshed while the data lives; a focused control in a table
 * syncs its form's scroll. The keys-handling flag is cleared on every path, exceptions included.
 */
public final void handleKeyDown(Task ctrlTask, FormControl ctrl, Event2 keyDownEvent) {
	KeyboardItem keyItem = keyDownEvent.getKeyboardItem();
	int keyCode = keyItem.getKeyCode();
	keyItem.getModifier();
	// guiContext keeps the key for the list and radio check below; processEvents clears it before
	// each event.
	guiContext = keyItem;

	Logger.getInstance().writeDebug("Start handling KEYDOWN event. Key code: " + keyCode);

	try {
		if(ctrl!=null)
			ctrl.onKeyDown();
	
		// these keys are not handled for list and radio controls
		if ((guiContext.matches(ClientContext.getInstance().keyNext) ||
				guiContext.matches(ClientContext.getInstance().keyPrev)) &&
				ctrl!=null && (ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_LIST || ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_RADIO) ) {
					return;
		}

		Event2 evt = new Event2(ctrlTask,ctrl);
		// a typed character comes as no key code with its text: it is the character-input action
		// (1), which puts the character through the control's picture
		if (keyCode == 0 && keyDownEvent.getMouseText() != null && keyDownEvent.getMouseText().length() != 0) {
			keyItem.setTag(1);
			evt.setEditData(keyDownEvent.getMouseText(), null);
			evt.setKeyText(keyDownEvent.getMouseText());
		}
		evt.setSystemEvent(guiContext);
		evt.setValueInfo(keyDownEvent.getLineInfo(), keyDownEvent.isGuiTriggered(), keyDownEvent.getValue());
		evt.setOrigin(keyDownEvent.getOrigin());
	
		try{
			processRequest(evt, false);
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally {
			// After an aborted key the screen focus goes back to the context's focused control,
			// when focus is enabled.
			if (aborted) {
				FormControl nextFocusControl = ClientContext.getInstance().getFocusedControl();
				if (nextFocusControl != null && ClientContext.getInstance().isFocusEnabled()) {
					ClientManager.setFocusOnControl(nextFocusControl, -1);
					nextFocusControl.getTask().setFocusedControl(nextFocusControl);
				}
			}
		}
		
		// Each open data runs a refresh event on its main task; see refreshAllForms.
		MGData mdata = MGDataManager.getInstance().getCurrentMGData();
		if (mdata != null && !mdata.isAborted()) {
			refreshAllForms();
		}

		Logger.getInstance().writeDebug("End handling KEYDOWN event. Key code: " + keyCode);
		if (ctrl!=null)
			if(ctrl.isInTable()==true)
				if(ctrl == ClientContext.getInstance().getFocusedControl()){
					((GridForm)ctrl.getForm()).syncScrollFromTable();
				}
		
	}catch(Exception e){
		e.printStackTrace();
		throw e;
	}finally{
		ClientContext.getInstance().setHandlingKeys(false);
	}
}


/**
 * Given an event of key-down and a control, the value is set to the control;
 * up and down arrows move between the members of a radio control.
 * @param startCtrl
 * @param keyDownEvent
 */
private void handleArrowKey(FormControl startCtrl, Event2 keyDownEvent){
	// Up and down arrows on a radio whose displayed value equals the event value move to the next
	// or previous radio sibling, which is activated and takes its last option index (up) or 0
	// (down). Example: up onto a radio with four options sets "3". With no sibling the start
	// control keeps the value; the chosen control then gets it on its display line and the focus.
	String ctrlValStr = keyDownEvent.getValue();
	int keyCode = keyDownEvent.getKeyboardItem().getKeyCode();
	FormControl ctrl = startCtrl;
	// 38 is the up arrow key, 40 the down arrow key
	if (ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_RADIO && ctrl.getDisplayValue().equals(ctrlValStr) &&
			(keyCode == 40 || keyCode == 38) && ctrl.hasRadioSiblings()) {
		if (keyCode == 40)
			ctrl = ctrl.getNextRadio();
		else
			ctrl = ctrl.getPrevRadio();
		if (ctrl != null) {
			ctrl.activate();
			if (keyCode == 38)
				ctrlValStr = "" + (ctrl.getOptions(0, true).length - 1);
			else 
				ctrlValStr = "0";
		}
		else
		{
			ctrl = startCtrl;
		}
	}
	if (ctrl!=null)
	{
		applyControlValue(ctrl, ctrlValStr, ctrl.getForm().getDisplayLine(), false);
		ClientManager.setFocus(ctrl, -1);
	}
}

/**
 * Sets the value entered by the user into a selection control.
 * @param next
 * @param sourceEvent
 * @param userEnteredVal
 */
private void setControlValue(FormControl next, int sourceEvent, String userEnteredVal) {
	// Only tab, check box, radio, combo, list and choice controls are handled.
	if (next.getType() == GuiEnums.ControlType.CTRL_TYPE_TAB || next.getType() == GuiEnums.ControlType.CTRL_TYPE_CHECKBOX ||
				next.getType() == GuiEnums.ControlType.CTRL_TYPE_RADIO || next.getType() == GuiEnums.ControlType.CTRL_TYPE_COMBO ||
				next.getType() == GuiEnums.ControlType.CTRL_TYPE_LIST || next.isChoiceControl() ) {
				// x1 marks types other than tab, check box and button; x2 adds that the owner
				// task's last parked control is another control. The value is set only when x2 is
				// false and the control is modifiable and parkable. Example: a combo that is not
				// the parked control restores its display instead.
				boolean x1 = (next.getType() != GuiEnums.ControlType.CTRL_TYPE_TAB &&
				next.getType() != GuiEnums.ControlType.CTRL_TYPE_CHECKBOX &&
				next.getType() != GuiEnums.ControlType.CTRL_TYPE_BUTTON);

				boolean x2 = ((x1) && next.getForm().getOwnerTask().getLastParkedControl() != next);

				boolean setBeforeExprVal = !x2 && next.isModifiable() && next.isParkable(false);
				if (setBeforeExprVal){
					// The control's GUI events are suspended while a change is checked: a changed
					// value marks the control as modified by the user and posts the derived event,
					// which postDerivedEvent runs at once as 544 for a writable control.
					if (next.usesGuiSuspend()) {
						GuiCommands.setSuspendEvents(next, next.isInTable() ? sourceEvent : 0, true);
					}
					if (next.isValueChanged(userEnteredVal, next.getMgValue(), true)) {
						next.setModifiedByUser(true);
						postDerivedEvent(next, 2005);
					}

					if(next.usesGuiSuspend()){
						GuiCommands.setSuspendEvents(next, !next.isInTable() ? 0 : sourceEvent, false);
					}
					// The value is set once the GUI events are resumed.
					next.setValue(userEnteredVal, true);

				} else {
					next.restoreDisplay();
				}
			}
}

	/**
	 * @param withEndEdit - whether an end-edit event is posted for buttons, check boxes and lists
	 */
	private void processControlEvent(final FormControl ctrl, final int event, boolean withEndEdit) {
		// On a non-table control, runs the event code (argument event) only if the control allows
		// event 62; runControlEvent first takes a text control's screen text into its field. When
		// that was cancelled, or the manager aborted or the admin blocks are dirty while another
		// control holds the focus, the focus returns to that control, and an abort or dirty state
		// ends here. A radio is the marked radio control meanwhile, unmarked in finally.
		if (ctrl == null) {
			return;
		}
		if (ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_RADIO) {
			ClientManager.setRadioControl(ctrl);
		}
		try{
		if(ctrl.getType() != GuiEnums.ControlType.CTRL_TYPE_TABLE){
			if (!ctrl.isEventAllowed(62, true, event)) {
				return;
			}
			boolean disable = runControlEvent(ctrl,event,true);

			boolean adminBlocksDirty = ctrl.isAdminBlocksDirty();
			FormControl ctrl2 = ClientContext.getInstance().getFocusedControl();
			// restore the focus on the focused control when the event failed or was aborted
			if ((!disable || ((aborted || adminBlocksDirty) && ctrl2 != ctrl))&& ctrl2!=null) { 
				MGDataManager.getInstance().setCurrentIndex(((Task)ctrl2.getTask()).getMgDataId());
				if(ctrl2.isInTable()==true){
					((GridForm)ctrl2.getForm()).syncScrollFromTable();
				}
				ClientManager.setFocus(ctrl2,-1);
				ctrl2.getTask().setFocusedControl(ctrl2);
				}
				if (aborted || adminBlocksDirty) {
					return;
				}
				
			}if (withEndEdit && 
					(ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_BUTTON || ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_CHECKBOX ||
					ctrl.getType() == GuiEnums.ControlType.CTRL_TYPE_LIST)) {
				Event2 evt = new Event2(ctrl);
				evt.setInternalCode(302);
				dispatchRequest(evt);
			}
		}finally{
			ClientManager.setRadioControl((ControlBase) null);
		}
	}

	/**
	 * Puts the focus on a control. When the focus change was aborted, the focus is restored on the
	 * control that currently holds it.
	 * 
	 * @param control
	 *            control to be put in focus
	 * @param rowIndex
	 *            row index to be in focus
	 * @param ctrlFocusInvoke
	 */
	private void focusControl(FormControl control, int rowIndex, boolean ctrlFocusInvoke) {
		FormControl curFormControl = null;

		// A focus-locked control is left alone.
		if (control.isFocusLocked())
			return;

		try {
			// With deferred focus, inactive child tasks of the top form's task are exited first;
			// an abort or a group-like control ends the move there.
			if (ClientContext.getInstance().getRuntimeState().isDeferredFocus()) {
				processChildWindows((Task) control.getTopMostForm().getTask(), (MGData) null, false);
				if (aborted)
					return;

				if (control.isGroupLike())
					return;
			}

			if (ctrlFocusInvoke)
				ClientManager.invokeControlFocus(control);

			FormControl previousFormControl = ActionHelper.getCurrentControl();

			// a control that is already in focus is not refocused
			if (control == previousFormControl && !control.isRepeatable())
				return;

			// A tree focused at row 0 takes its own display line instead.
			if (control.isTree() && rowIndex == 0)
				rowIndex = control.getDisplayLine(true);

			// focusingControl marks the control being focused; isDeferredFocus reports whether one
			// is set.
			focusingControl = control;
			// A table control only activates its task, and only when no control has the focus.
			if (control == null || control.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_TABLE) {
				if (previousFormControl == null)
					activateTask(control.getTask());
			}
			else {
				Task currTask = ClientContext.getInstance().getCurrentTask();

				// a button whose focus stays in the focused task keeps the current task
				if (control.getCtrlType() != GuiEnums.ControlType.CTRL_TYPE_BUTTON
				        || TargetTask.fromValue(control.getProp(395).getValue()) != TargetTask.TASK_IN_FOCUS)
					currTask = (Task) control.getTask();

				if (canFocusDirectly(control, rowIndex, ctrlFocusInvoke)) {
					// the control that is left first runs its suffix, which takes its value; a
					// value it refuses keeps the focus there, the Android focus too
					if (previousFormControl != null && ((Task) previousFormControl.getTask()).getLevel() == 'C') {
						handleInternalEventWithControl(previousFormControl, 1006);
						if (aborted || getStopExecution()) {
							ClientManager.setFocusRow(previousFormControl, -1);
							return;
						}
					}
					// Only repeatable controls and radios carry the row into the control prefix;
					// others get Integer.MIN_VALUE.
					int rowIndex2 = (!control.isRepeatable() && !control.isRadio()) ? Integer.MIN_VALUE : rowIndex;

					Event2 cmd = new Event2(control, rowIndex2);
					cmd.setInternalEvent(1005);
					processRequest(cmd, false);
				}
				else if (previousFormControl != null) {
					if (!previousFormControl.isModifiable()) {
						if (previousFormControl.isChoiceLike())
							previousFormControl.commitChoice();
					}
					else if (!currTask.isBusy()
					        && !previousFormControl.validate(ClientManager.getControlValue(previousFormControl), true))
						setQueueingOn(true);
					ClientContext.getInstance().updateControl(previousFormControl);
				}
				else
					activateTask(control.getTask());

				// When not aborted and the control holds the context's focus, the context also
				// sets it on screen.
				if (!aborted)
					if (ClientContext.getInstance().getFocusedControl() == control)
						ClientContext.getInstance().setFocus(control);
			}
		}
		finally {
			// The abort state is stored on the control. After an abort a tree asks its form for a
			// refresh; any other control waits 50 ms when another control holds the focus, then
			// that control's data becomes current and it gets its row focus back.
			control.setFocusAborted(aborted);
			if (aborted) {
				if (control.isTree())
					control.getForm().setRefreshRequired(true);
				else {
					curFormControl = ClientContext.getInstance().getFocusedControl();

					// give the new control time to get the focus
					if (control != curFormControl) {
						try {
							Thread.sleep(50);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if (curFormControl != null) {
						MGDataManager.getInstance().setCurrentIndex(((Task) curFormControl.getTask())
						        .getMgdIndex());
						ClientManager.setFocusRow(curFormControl, -1);
						curFormControl.getTask().setFocusedControl(curFormControl);
					}
				}
			}
		}
	}

	/**
	 * Checks whether the focus can be moved to {control} without first processing the focus change.
	 * 
	 * @param rowIndex
	 * @param ctrlFocusInvoke
	 *            indication of calling ControlFocus function
	 */
	private boolean canFocusDirectly(FormControl control, int rowIndex, boolean ctrlFocusInvoke) {
		// Group-like controls, subforms and browsers reached through a focus call, and controls of
		// tasks not active in the UI are never focused directly.
		Task currentTask;
		Task controlTask;

		if (control.isGroupLike())
			return (false);

		if (ctrlFocusInvoke
		        && (control.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_SUBFORM || control.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_BROWSER))
			return (false);

		currentTask = ClientContext.getInstance().getCurrentTask();
		controlTask = (Task) control.getTask();
		if (!controlTask.isActiveInUi())
			return (false);

		// Outside any event handler, a control with no field that is not a table column, in the
		// current task or with no current task, is focused directly unless it is a button or an
		// image.
		if (!ClientContext.getInstance().getRuntimeState().isInEventHandler() && control.getField() == null
		        && !control.isTableColumn() && (currentTask == null || currentTask == controlTask))
			return control.getCtrlType() != GuiEnums.ControlType.CTRL_TYPE_BUTTON
			        && control.getCtrlType() != GuiEnums.ControlType.CTRL_TYPE_IMAGE;

		// the same button that was just clicked is focused directly only when its property 433 is set
		return !ctrlFocusInvoke || control.getCtrlType() != GuiEnums.ControlType.CTRL_TYPE_BUTTON
		        || rowIndex != control.getDisplayLine(false)
		        || control.checkProp(433, true, rowIndex) && control.getField() != null;
	}

	/**
	 * Marks the command as type 'T' and runs it on every open data's main task when it is for all
	 * tasks, otherwise on the first task of its own data; the Task overload of handleArrowKey
	 * re-raises a copy of it there.
	 */
	private void completeCommand(Event2 cmd) {
		cmd.setEventType('T');

		if (cmd.isForAllTasks()) {
			refreshAllForms();
		}
		else
			handleArrowKey(MGDataManager.getInstance().getMGData(cmd.getMgdIndex()).getFirstTask(), cmd);
	}

	/**
	 * Runs the command on the main task of every open MGData.
	 */
	public final void refreshAllForms() {
		// The event is built from the current task and control with no expression; each open
		// data's main task then processes its own copy at once.
		Event2 cmd = new Event2(ClientContext.getInstance().getCurrentTask(), ActionHelper.getCurrentControl());
		cmd.setExpression((Expression) null);

		cmd.setTask(cmd.getTask());

		for (int i = 0; i < MGDataManager.getInstance().getSize(); i++) {
			MGData tmp = MGDataManager.getInstance().getMGData(i);
			if (tmp != null && !tmp.isClosed()) {
				handleArrowKey(tmp.getMainTask(), cmd);
			}
		}
	}

	/**
	 * Set the view level for a task.
	 * 
	 * @param viewLevel
	 *            new view level
	 */
	private void setViewLevel(FormControl currentWindow, int viewLevel) {
		((GridForm) currentWindow.getForm()).setLevel(viewLevel);
	}

	/**
	 * Queues a GUI command that sets the task's form visible.
	 */
	private void detachItem(Task currentTask) {
		GuiCommands.addCommand(GuiEnums.UiCommand.SET_FORM_VISIBLE, currentTask.getForm());
	}

	/**
	 * Display the form of the control in the given mode.
	 * 
	 * @param goodResultProgram
	 * @param dispMode
	 * @param windowVisible
	 * @param dispStyle
	 */
	private void applyDisplay(FormControl goodResultProgram, int dispMode, boolean windowVisible, DisplayStyle dispStyle) {
		((GridForm) goodResultProgram.getForm()).display(dispMode, windowVisible, dispStyle);
	}

	private void detachNode(FormControl goodResultProgram) {
		((GridForm) goodResultProgram.getForm()).removeNode();
	}

	/**
	 * Ends the edit of the control on the given row, if it is being edited.
	 * 
	 * @param control
	 * @param row
	 */
	private void commitEditIfActive(FormControl control, int row) {
		// Ends the edit only when the control is in edit on exactly that row and is modifiable.
		if (control.isInEditMode(true, false) && control.getDisplayLine(true) == row) {
			if (control.isModifiable())
				control.finishEdit(row);
		}
	}

	/**
	 * Aborts the edit under the same conditions as commitEditIfActive.
	 */
	private void cancelEdit(FormControl control, int row) {
		if (control.isInEditMode(true, false) && control.getDisplayLine(true) == row) {
			if (control.isModifiable())
				control.abortEdit(row);
		}
	}

	/**
	 * Opens the edit dialog when the control can edit, shows that row and is modifiable, and marks
	 * its text box as having one open; otherwise the mark is cleared on the row's text box, or on
	 * the list-item view of a border-focus box.
	 */
	private void moveNodeForward(FormControl control, int row) {
		if (control.canEdit(false, false) && control.getDisplayLine(true) == row && control.isModifiable()) {
			control.openEditDialog(row);
			Object ctrlObject = ControlDataStore.getInstance().getValue(control, row);
			if (ctrlObject instanceof MgTextBox)
				((MgTextBox) ctrlObject).setEditDialogOpened(true);
		}
		else {
			Object ctrlObject = ControlDataStore.getInstance().getValue(control, row);
			if (ctrlObject instanceof MgTextBox)
				((MgTextBox) ctrlObject).setEditDialogOpened(false);
			else if (ctrlObject instanceof BorderFocusTextBox) {
				View ctrlView = ((BaseControl) ctrlObject).getListItemView();
				if (ctrlView!=null && ctrlView instanceof MgTextBox) {
					((MgTextBox) ctrlView).setEditDialogOpened(false);
				}
			}
		}
	}

	/**
	 * enable or disable the command's action According to flag
	 * 
	 * @param cmd
	 * @param flag
	 */
	private void applyFlag(Event2 cmd, boolean flag) {
		// Enables or disables the command's action on its task, with the refresh flag set.
		cmd.getTask().getActionManager().setEnabled(cmd.getActionId(), flag, true);
	}

	/**
	 * Sets the flow direction of the command's task.
	 * 
	 * @param cmd
	 */
	private void abortCommand(Event2 cmd) {
		// Sets the flow direction toward the command's control. A task without an owner flows
		// FORE; with no control in focus nothing changes. For a task that is neither popup nor
		// subform, or on a new record, when the focused control has a field, the command's control
		// is looked for among the focused control's previous controls (BACK), then its next ones
		// (FORE); the same control gives FORE. The forward search runs only while the direction is
		// still NONE.
		Task currentTask = cmd.getTask();
		FormControl formControl = cmd.getControl();
		FormControl controlFocused = ActionHelper.getCurrentControl();
		FormControl commForm;
		boolean opendAtUI;

		if (currentTask.getOwner() == null) {
			currentTask.setDirection(RowNavigation.FlowDirection.FORE);
			return;
		}
		if (controlFocused == null)
			return;

		if ((!currentTask.isPopup() && !currentTask.isSubForm()) || currentTask.getLocalData().getCurrentRecord().isNew()) {
			if (controlFocused.getField() == null)
				return;

  			if (formControl != null) {
				if (controlFocused != formControl) {
					// the command's control is before the focused one: move back
					for (commForm = controlFocused.getPrevControl(); commForm != null;
						commForm = commForm.getPrevControl()) {
						if (commForm == formControl) {
							currentTask.setDirection(RowNavigation.FlowDirection.BACK);
							break;
						}
					}
					if (currentTask.getDirection() == RowNavigation.FlowDirection.NONE) {
						// the command's control is after the focused one: move forward
						for (commForm = controlFocused.getNextControl(); commForm != null;
						    commForm = commForm.getNextControl()) {
							if (commForm == formControl) {
								currentTask.setDirection(RowNavigation.FlowDirection.FORE);
								break;
							}
						}
					}
				}
				else
					currentTask.setDirection(RowNavigation.FlowDirection.FORE);

				// BACK turns into FORE when the command targets another row of the same form in
				// FAST flow, or when the focused task flows in STEP and the command's task mode is
				// 'B'.
				if (currentTask.getDirection() == RowNavigation.FlowDirection.BACK) {
					opendAtUI = (formControl.getForm() == controlFocused.getForm() &&
					    ((Task) formControl.getForm().getTask()).getFlowMode() == RowNavigation.FlowMode.FAST &&
					    cmd.getRow() >= 0 &&
					    formControl.getForm().getCurrentRow() != cmd.getRow());

					if ((((Task) controlFocused.getTask()).getFlowMode() ==
					    RowNavigation.FlowMode.STEP &&
					    formControl.getTask().getTaskMode() == 'B'))
						opendAtUI = true;

					if (opendAtUI) {
						currentTask.setDirection(RowNavigation.FlowDirection.NONE);
						currentTask.setDirection(RowNavigation.FlowDirection.FORE);
					}
				}
			}
		}
	}

	/*
	 * Processes the focus change to the command's control. Returns true only if the control got the
	 * focus; false means the command is not to be executed now.
	 */
	private boolean isBlocked(Event2 cmd) {
		Task currentTask = cmd.getTask();
		FormControl newCurrentControl = (FormControl) ClientManager.getLastFocusedControl();
		GridForm currentForm = (GridForm) currentTask.getForm();
		int rowIndex = cmd.getRow();
		FormControl commandControl = cmd.getControl();
		FormControl comCurrentControl;
		FormControl prevCurrentControl;
		boolean moveForward = true;

		// Table forms use the current row when the command has none or targets a radio; other
		// forms use no row.
		if (currentForm.isTableForm()) {
			if (rowIndex == Integer.MIN_VALUE || commandControl.isRadio())
				rowIndex = currentForm.getCurrentRow();
		}
		else
			rowIndex = Integer.MIN_VALUE;

		// findNode may swap a navigation-only target for the form's first control.
		comCurrentControl = findNode(cmd);
		prevCurrentControl = ActionHelper.getCurrentControl();

		currentTask.prevComplCurrentControl.set(comCurrentControl);

		// Leaving a control at control level in the same top window: staying on the same control
		// (and row, for a column) or leaving a closing control refuses at once; otherwise the
		// leaving control's suffix runs, and after an abort a list, radio, check box or
		// inline-update target gets its old value repainted.
		if (prevCurrentControl != null &&
		    ((Task) prevCurrentControl.getTask()).getTopWindow() == ((Task) comCurrentControl.getTask()).getTopWindow() &&
		    ((Task) prevCurrentControl.getTask()).getLevel() == 'C') {
			if (comCurrentControl == prevCurrentControl && 
			    (!comCurrentControl.isTableColumn() || rowIndex == comCurrentControl.getDisplayLine(true)) ||
			    prevCurrentControl.isClosing()) { 
				return false;
			}
			applyControlAction((ControlBase) prevCurrentControl, 1006);
			if (aborted) {
				if (comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_LIST
				    || comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_RADIO
				    || comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_CHECKBOX
				    || comCurrentControl.isInlineUpdate()) {
					comCurrentControl.resetValue();
					comCurrentControl.repaint();
				}
				return false;
			}
		}

		if (currentTask.isAborting())
			return false;

		// The task stays flagged as changing focus; each refusal below clears the flag.
		currentTask.setInFocusChange(true);

		// A task whose task mode is not blank, while the manager is not busy, only takes over a
		// STEP flow from the previous task when the target sits on the same form of a subform.
		if (currentTask.getTaskMode() != ' ' && !busy) {
			if (currentTask.isSubForm() && prevCurrentControl != null && comCurrentControl.isOnSameForm(prevCurrentControl)) {
				Task prevTask = (Task) prevCurrentControl.getTask();
				// take over the step flow of the previous task
				if (prevTask.getFlowMode() == RowNavigation.FlowMode.STEP) {
					currentTask.setDirection(RowNavigation.FlowDirection.NONE);
					currentTask.setFlowMode(RowNavigation.FlowMode.NONE);
					currentTask.setDirection(prevTask.getDirection());
					currentTask.setFlowMode(prevTask.getFlowMode());
					prevTask.setDirection(RowNavigation.FlowDirection.NONE);
					prevTask.setFlowMode(RowNavigation.FlowMode.NONE);
				}
			}
		}
		else {
			// Otherwise the exit starts from the last focused control if it is in the target's
			// data and form, else from the previous current control.
			if (newCurrentControl == null ||
			        ((Task) newCurrentControl.getTask()).getMgdIndex() != ((Task) comCurrentControl.getTask()).getMgdIndex() || !comCurrentControl.isOnSameForm(newCurrentControl))
				newCurrentControl = prevCurrentControl;

			// Exiting into the target's task may abort, which resets a selection-like target and
			// refuses. A STEP flow of the left task passes to this task, the records between the
			// two are processed, and the left task's flow is cleared; held-back events of the
			// target's task refuse, otherwise a local update may be queued for the owner.
			if (newCurrentControl != null && comCurrentControl.isOnSameForm(newCurrentControl)) {
				Task newTask = (Task) newCurrentControl.getTask();
				newTask.exitTo((Task) comCurrentControl.getTask());

				if (aborted) {
					if (comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_LIST
					    || comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_RADIO
					    || comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_CHECKBOX
					    || comCurrentControl.isInlineUpdate()) {
						comCurrentControl.resetValue();
						comCurrentControl.repaint();
					}
					currentTask.setInFocusChange(false);
					return false;
				}
				if (newTask.getFlowMode() == RowNavigation.FlowMode.STEP) {
					currentTask.setDirection(RowNavigation.FlowDirection.NONE);
					currentTask.setFlowMode(RowNavigation.FlowMode.NONE);
					currentTask.setDirection(newTask.getDirection());
					currentTask.setFlowMode(newTask.getFlowMode());
				}
				if (!canProceed(currentTask, comCurrentControl)) {
					currentTask.setInFocusChange(false);
					return false;
				}
				newTask.setDirection(RowNavigation.FlowDirection.NONE);
				newTask.setFlowMode(RowNavigation.FlowMode.NONE);
				if (((Task) comCurrentControl.getTask()).hasPendingEvents()) {
					currentTask.setInFocusChange(false);
					return false;
				}
				queueLocalUpdate(currentTask);
			}

			// The record prefix: an empty view only queues it, otherwise it runs now on the
			// target's row, and an abort refuses.
			if (currentTask.getDataView().isEmpty())
				postAction((TaskInfo) currentTask, 1003);
			else {
				Event2 cmd2 = new Event2(comCurrentControl, rowIndex);
				cmd2.setInternalEvent(1003);
				processRequest(cmd2, false);
			}
			if (wasCancelled()) {
				currentTask.setInFocusChange(false);
			    return false;
			}
		}

		// The flow settings are saved so the repositioning below can restore them.
		RowNavigation.FlowMode saveMode = currentTask.getFlowMode();
		RowNavigation.FlowDirection saveInDirection = currentTask.getDirection();
		boolean parkable = comCurrentControl.isParkable(false);
		Task newTaskForMode = null;
		// A target that cannot be parked on (and is not already current), or that is both hidden
		// and disabled, does not get the focus; && binds tighter than ||. The form moves within
		// the row instead and false is returned.
		if (!parkable && comCurrentControl != prevCurrentControl || !comCurrentControl.isVisible() && !comCurrentControl.isEnabled()) {
			currentTask.setInFocusChange(false);
			// With no previous control: when a current window is set the task moves back from the
			// target ('P'); otherwise it waits with the focus pending.
			if (prevCurrentControl == null) {
			    if (currentWindow() != null) {
				    currentTask.setNextControl((ControlBase) currentControl);
					currentTask.setDirection(RowNavigation.FlowDirection.NONE);
					currentTask.setDirection(RowNavigation.FlowDirection.BACK);
					currentForm.moveInRow(comCurrentControl, 'P');
				}
			    else
			    	currentTask.setFocusPending(true);
			}
			else  {
			    // A target with no field moves on with 'N' unless the previous control is static.
			    // Otherwise moveForward turns false when the target is on another form, not after
			    // the previous one in tab order, and on the displayed row.
			    if (comCurrentControl.getField() == null) {
				    if (!prevCurrentControl.isStatic())
					    currentForm.moveInRow(null, 'N');
				}
			    else {
					if (!comCurrentControl.isOnSameForm(prevCurrentControl)
					        && currentForm.getTabOrder(comCurrentControl) <= currentForm.getTabOrder(prevCurrentControl)
					        && currentForm.getDisplayedRow() == comCurrentControl.getForm().getCurrentRow())
						moveForward = false;

					// with an open current window the direction is reversed
					if (currentWindow() != null ? !moveForward : moveForward) {
						// Example: with no current window and moveForward true the task goes FORE
						// with 'N'; with a current window the same value gives BACK with 'P'.
						currentTask.setDirection(RowNavigation.FlowDirection.NONE);
						currentTask.setDirection(RowNavigation.FlowDirection.FORE);
					    currentForm.moveInRow(comCurrentControl, 'N');
					}
					else {
						currentTask.setDirection(RowNavigation.FlowDirection.NONE);
						currentTask.setDirection(RowNavigation.FlowDirection.BACK);
						currentForm.moveInRow(comCurrentControl, 'P');
					}
			    }

			    // The saved flow settings return, each passing through NONE first.
			    currentTask.setDirection(RowNavigation.FlowDirection.NONE);
			    currentTask.setFlowMode(RowNavigation.FlowMode.NONE);
			    currentTask.setDirection(saveInDirection);
			    currentTask.setFlowMode(saveMode);
			}
			return false;
		}

		// The controls between the current window (or the last parked control) and the target are
		// updated first when they differ, a refresh is pending, a window is open with no previous
		// control, or the target is on another row; an abort refuses and resets a selection-like
		// target.
		FormControl curForm = (FormControl) (currentWindow() != null ? currentWindow()
		        : comCurrentControl.getTask().getLastParkedControl());
		if (curForm != comCurrentControl || (currentTask.isRefreshPending()) ||
			(prevCurrentControl == null && currentWindow() != null) ||
			(currentForm.getDisplayedRow() != comCurrentControl.getForm().getCurrentRow())) {
			FormControl firstPlace = getFlushStart(currentTask, curForm, comCurrentControl);
			FormControl newRoot = getFlushEnd(currentTask, firstPlace, comCurrentControl);
			flushRange((Task) comCurrentControl.getTask(), comCurrentControl, firstPlace, newRoot);
			if (aborted) {
				if (comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_LIST
						    || comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_RADIO
						    || comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_CHECKBOX
						    || comCurrentControl.isInlineUpdate()) {
					comCurrentControl.resetValue();
					comCurrentControl.repaint();
				}
						    
				currentTask.setInFocusChange(false);
				return false;
			}
		}

		// The target is accepted: mode 'C', its modified and updated flags cleared, its field
		// current, and a column clears the table's selection.
		currentTask.setMode('C');

		comCurrentControl.setModified(false);
		comCurrentControl.setUpdated(false);

		currentTask.setCurrentField(comCurrentControl.getField());

		if (comCurrentControl.isTableColumn())
			currentForm.clearSelection();

		// When the focus crosses into or out of a floating form between tasks, the left task is
		// skipped and each parent up its chain of sub tasks loses actions 34 and 36 and is
		// deactivated; then the new task's chain of parents refreshes its actions, 34 enabled for
		// updating ones, and the new task enables its own.
		if (prevCurrentControl != comCurrentControl &&
		   ((prevCurrentControl == null && (comCurrentControl.getForm().isFloating())) ||
			(prevCurrentControl != null && (comCurrentControl.getForm().isFloating() ||
					   prevCurrentControl.getForm().isFloating())))) {
			if (prevCurrentControl != null)
				newTaskForMode = (Task) prevCurrentControl.getTask();
			if (newTaskForMode != currentTask) {
				if (newTaskForMode != null) {
					boolean subTask = newTaskForMode.isSubTask();
					// the first task of the chain keeps its actions
					boolean toFirstTask = true;
					for (; newTaskForMode != null && subTask; newTaskForMode = newTaskForMode.getParentTask()) {
						if (!toFirstTask) {
							subTask = newTaskForMode.isSubTask();
							newTaskForMode.getActionManager().enable(34, false);
							newTaskForMode.getActionManager().enable(36, false);
							newTaskForMode.setActive(false);
						}
						else 
							toFirstTask = false;
					}
				}
				boolean subTask = currentTask.isSubTask();
				for (Task parentTask = currentTask.getParentTask(); parentTask != null && subTask; parentTask = parentTask
						.getParentTask()) {
					subTask = parentTask.isSubTask();
					if (parentTask.isUpdating())
						parentTask.getActionManager().enable(34, true);
					parentTask.refreshActions();
				}
				currentTask.enableActions();
			}

		}

		// Actions are enabled by the kind of target: 461 choice-like, 560 multiline, 34 updating
		// task or writable control, 18 button, 77 modifiable in open mode 'C', 209 virtual
		// modifiable fields other than buttons and .NET controls, 382 and flag 4096 trees.
		if (comCurrentControl.isChoiceLike())
			currentTask.getActionManager().enable(461, true);
		if (comCurrentControl.isMultiline())
			currentTask.getActionManager().enable(560, true);
		if (currentTask.isUpdating() || comCurrentControl.isWritable())
			currentTask.getActionManager().enable(34, true);

		comCurrentControl.setCurrent(true);
		if (comCurrentControl.isListBox() || comCurrentControl.isComboBox() || comCurrentControl.isChoiceLike())
			comCurrentControl.setChanged(false);
		comCurrentControl.prepareFocus();

		if (comCurrentControl.getCtrlType() == GuiEnums.ControlType.CTRL_TYPE_BUTTON)
			currentTask.getActionManager().enable(18, true);

		currentTask.refreshActions();

		if (comCurrentControl.isModifiable() && currentTask.getOpenMode() == 'C')
			currentTask.getActionManager().enable(77, true);

		Field eReturnField = (Field) comCurrentControl.getField();
		if (eReturnField != null && eReturnField.isVirtual()
				&& comCurrentControl.isModifiable()
				&& comCurrentControl.getCtrlType() != GuiEnums.ControlType.CTRL_TYPE_BUTTON
				&& comCurrentControl.getCtrlType() != GuiEnums.ControlType.CTRL_TYPE_DOTNET)
			currentTask.getActionManager().enable(209, true);
		if (comCurrentControl.isTree()) {
			currentTask.setFlag(4096, true);
			currentTask.getActionManager().enable(382, true);
		}
		// The focus tracker follows the target's task; returning true means the target now holds
		// the focus.
		ClientManager.getFocusTracker().setFocusTask(comCurrentControl.getTask());

		return true;
	}

	/**
	 * Common Before actions for all events
	 * 
	 * @param event
	 * @return false - indicating we should not change any record (i.e., simply
	 *         return). true - keep on processing the event.
	 */
	private boolean commonHandlerBefore(Event2 event) {
		try {
			Event2 currEvent = event;

			// get task associated with the event
			Task task = event.getTask();

			// processing should be done only in the case that the task has not been
			// set to abort
			if (aborted)
				return false;

			// An active event filter on the task can refuse the event.
			if (task.isEventFilterActive() && !task.getEventFilter().accept(event))
				return false;

			boolean arrowFromKeyboard;
			// A system event ('S') whose key maps to an action is replaced by a copy carrying that
			// action code and no arguments; the original's control becomes the copy's target, and
			// no target refuses it. arrowFromKeyboard is read by the tree cases below.
			if (event.getType() == 'S') {
				if (event.getKbdItem() != null) {
					// right or left arrow key
					int keyCode = event.getKbdItem().getKeyCode();
					arrowFromKeyboard = ((keyCode == 39) || (keyCode == 37));
				} else
					arrowFromKeyboard = false;

				// set the current event ID by context:
				int eventKind = translateKeyToAction(task, event.getKbdItem(), false);
				if (eventKind != 0 && event.getControl() != null) {
					currEvent = new Event2(event, event);
					currEvent.setInternal(eventKind);
					currEvent.setArgList((ArgumentList) null);
					FormControl eventControl = getEventControl(currEvent);
					event.setControl(eventControl);
					if (eventControl == null)
						return false;
				}
			} else
				arrowFromKeyboard = false;

			if (currEvent.getType() == 'I') {
				GridForm gf = (GridForm) task.getForm();
				int rowNum = currEvent.getDisplayLine();
				DataView dataView = (DataView) task.getDataView();
				Record rec = dataView.getCurrRec();
				FormControl control = getEventControl(currEvent);
				int eventKind = currEvent.getInternalCode();

				ItemTree tree = null;

				if (gf != null)
					tree = gf.getTree();

				FormControl formControl = ActionHelper.getLastFocusedControl();

				// Internal codes below 1000, except 1 and 60, first flush the task's keyboard
				// buffer into its parked control; code 1, the character input, keeps buffering.
				if (eventKind < 1000 && eventKind != 1 && eventKind != 60) {
					task.keyboardBuffer.setFlushRequested(true);
					flushKeyboardBuffer(task);
				}

				switch (eventKind) {
				// Cases that break go on to the handlers; cases that return false have done all
				// the work themselves, so no handler and no default handling runs.
				case 33:
					ClientManager.updateTaskUi(task);
					break;

				case 459:
					handleControlEvent(gf, currEvent);
					return false;

				case 461:
					handleSelectionEvent(control, currEvent);
					break;

				case 539:
					if (gf.isColumnSortEnabled())
						gf.sortByColumn(currEvent.getColumn());
					break;

				case 560:
					handleLineEvent(control, rowNum);
					return false;

				// 378 from a keyboard arrow on an expanded tree node, with no row given, raises
				// the record prefix on the line findLine returns and stops.
				case 378:
					if (tree != null && rowNum <= 0 && arrowFromKeyboard && tree.isNodeExpanded(gf.getCurrRow())) {
						int line = tree.findLine('F', 'E', 0);
						if (line != -1)
							postEvent(gf, line, control);
						return false;
					}
					break;

				// 379 follows a row given by the GUI when the tree accepts it as target, or from a
				// keyboard arrow on a collapsed node jumps to the line findLine returns, and
				// stops.
				case 379:
					if (tree != null) {
						if (rowNum > 0) {
							if (tree.isValidTarget(rowNum, gf.getCurrRow()))
								postEvent(gf, rowNum, control);
							break;
						}
						if (arrowFromKeyboard && !tree.isNodeExpanded(gf.getCurrRow())) {
							int line = tree.findLine('A', 'E', 0);
							if (line != -1)
								postEvent(gf, line, control);
							return false;
						}
					}
					break;

				// 1001 and 1002 only put the task at task level and continue.
				case 1001: {
					task.setLevel('T');
					break;
				}

				case 1002: {
					task.setLevel('T');
					break;
				}

				// record prefix
				case 1003: {
					// A subform whose parent is busy, or a task refusing prefixes, skips the
					// prefix.
					if (task.isSubForm() && task.getParent().isBusy()) {
						return false;
					}

					task.setOperationState((char) 0);

					// This prefix begins a new record.
					task.setRecordChanged(false);

					if (!task.isPrefixAllowed()) {
						return false;
					}

					if ((gf.getTableTopIndex() > Integer.MIN_VALUE) && (rowNum > Integer.MIN_VALUE)) {
						if (!gf.isDirectRowAccess()) {
							while ((!dataView.hasLine(rowNum)) && (rowNum > 0)) {
								rowNum -= 1;
							}
						}

						if (rowNum < 0) {
							throw new Exception(
									"in EventsManager.commonHandlerBefore(): invalid line number: "
											+ rowNum);
						}
						// remember the states of the current record before relocating
						// is done.
						Record currentRec = dataView.getCurrRec();
						char curState = task.getMode();
						int rowIndex = (currentRec != null) ? currentRec.getId() : Integer.MIN_VALUE;
						int currentRow = Integer.MIN_VALUE;
						try {
							// lets the compiler accept the catch below
							if (false) {
								throw (RecordOutOfDataViewException) null;
							}
							// The current row moves to rowNum; if the old record left the view the
							// form is refreshed.
							currentRow = gf.getCurrRow();
							gf.setPrevRow(currentRow);
							gf.setCurrRow(rowNum, true, false);

							if ((currentRec != null) && (!dataView.hasRecordId(currentRec.getId()))) {
								gf.refresh('T');
								gf.refresh('C');
							}

							rec = dataView.getCurrRec();
						} catch (RecordOutOfDataViewException bce) {
							// Moving failed. After an abort the old row comes back, or its nearest
							// row when a 'C' task with no tree lost the old record, and the parked
							// control is redrawn with the stop flag briefly cleared before it ends
							// the prefix. A tree at end or start of data records the line and
							// stops the same way; any other failure is only logged.
							ItemTree treeTmp = gf.getTree();
							if (aborted) {
								if ((treeTmp == null) && (curState == 'C') && (currentRow > 0) && !dataView.hasRecordId(rowIndex))
									gf.restoreRow(gf.getNearestRow(currentRow));
								else
									gf.restoreRow(currentRow);

								gf.refresh('F');

								setStopExecution(false);

								FormControl lastParked = task.getLastParkedControl();
								if (lastParked != null)
									lastParked.refreshDisplay();

								setStopExecution(true);
								return false;
							}
							if (bce.isEofBof() && (treeTmp != null)) {
								((RecordTree) treeTmp).setCurrentLine(rowNum);
								gf.restoreRow(currentRow);
								gf.refresh('F');

								FormControl lastParked = task.getLastParkedControl();
								if (lastParked != null)
									lastParked.refreshDisplay();

								setStopExecution(true);
								return false;
							}
							Logger.getInstance().writeExceptionToLog(bce);
						}
					}

					if (rec == null)
						throw new Exception(
								"in EventsManager.commonHandlerBefore(): "
										+ "no current record available !");

					// A disabled 'P' handler skips the prefix.
					if (!task.getTaskHandlers().get('P').isEnabled())
						return false;

					// The task starts on its first prefix; an end condition "B" that holds ends
					// the task instead, with busy forced on during endTask for a task not yet
					// started.
					if (!task.isStarted() && task.getLevel() == 'T') {
						task.start();
					}

					if (task.getLevel() == 'T' && task.evalEndCond("B")) {
						boolean prevBusy = task.isBusy();

						if (!task.isStarted())
							task.setBusy(true);

						task.endTask(true, false, false);

						task.setBusy(prevBusy);

						return false;
					}

					// A pending refresh is applied and the form refreshed; only a task still at
					// task level goes on.
					if (gf.hasPendingRefresh()) {
						gf.applyPendingRefresh();
					}
					gf.refresh('C');

					if (task.getLevel() != 'T')
						return false;

					Logger.getInstance().writeDevToLog("RECORD PREFIX: " + task.getName());

					// The record starts clean and is backed up, so later changes can be compared
					// with it.
					dataView.getCurrRec().setUpdated(false);
					dataView.getCurrRec().setModified(false);

					dataView.backupCurrentRecord();

					// run the record prefix of the enclosing subform tasks as well
					if (task.isSubForm() && task.shouldPrefixParents()) {
						Task subTask = task.getParent();
						do {
							if (!subTask.isSubForm() || subTask.getLevel() != 'T')
								break;
							addInternalEvent((AbstractTask) subTask, 1003);
							subTask = subTask.getParent();
						} while (!getStopExecution());
					}

					// Recompute runs with the task marked busy; the task then goes to record level
					// and its own prefix work runs.
					task.setBusy(true);

					if (task.isRecomputeNeeded())
						dataView.recompute();

					task.setBusy(false);

					task.setLevel('R');

					task.onRecordPrefix();
					break;
				}

				// record suffix
				case 1004: {
					// The body below runs unless the record is a deleted one in a 'D' task that is
					// modified or must close, which goes straight to the handlers. Example: an
					// unmodified record in mode 'M' enters the body.
					task.setRecordSuffixDone(false);
					if (rec == null) {
						return false;
					}

					boolean toClose = task.checkProp(206, false);

					if ((!rec.isModified() && !toClose)
							|| (rec.getMode() != DataModificationType.DELETE)
							|| (task.getMode() != 'D')) {
						// A task at task level has no record to leave. At control level the parked
						// control's suffix runs forward first, with the record refresh flag up,
						// and an abort refuses.
						if (task.getLevel() == 'T') {
							return false;
						}

						if (task.getLevel() == 'C') {
							task.setToRefreshRecord(true);
							task.setFlowDirection(RowNavigation.FlowDirection.FORE);
							handleInternalEventWithControl(task.getLastParkedControl(), 1006);
							task.setFlowDirection(RowNavigation.FlowDirection.NONE);
							task.setToRefreshRecord(false);

							if (aborted) {
								return false;
							}
						}

						// The task's own 1004 handler runs here, before the handler chain of
						// processRequest; an abort refuses.
						task.executeEventHandler(1004);

						if (aborted) {
							return false;
						}

						Logger.getInstance().writeDevToLog(
								"RECORD SUFFIX: "
										+ task.getName());

						// Make sure we have a control.
						if ((rec.isModified() || toClose) && (control != null)) {
							// A changed or closing record moves the focus. When the event's
							// control lies inside the last focused control, the focus goes to the
							// form's first control if the last one is not a table column and the
							// table comes after it in tab order, else to the last focused control;
							// otherwise it goes to the event's control.
							if ((formControl != null) && (control.isChildOf(formControl))) {
								FormControl parent = ((GridForm) task.getForm()).getTableCtrl();

								// grid element in non grid mode return -1
								if ((parent != null)
										&& (((GridForm) task.getForm()).getColumnIndex(formControl) == -1)
										&& FormControl.compareTabOrder(parent, formControl) > 0) {
									formControl = null;
								}
							} else {
								formControl = control;
							}

							moveToControl((AbstractTask) task, (ControlBase) formControl);

							if (aborted) {
								return false;
							}
						}

						task.setLastParkedControl(null);

						task.setLevel('T');

						// Mode 'E' with nothing changed refuses unless closing or in query mode
						// (property 200); an unchanged record with no modified fields in query
						// mode goes on only when deleted; a modified record in any mode but 'D'
						// must pass confirmUpdate.
						boolean isQueries = task.checkProp(200, false);

						if ((task.getMode() == 'E') && !toClose && !rec.isModified() && !isQueries) {
							return false;
						}

						if (!rec.isModified() && !toClose
								&& (!isQueries || !task.hasModifiedFields())) {
							if (rec.getMode() == DataModificationType.DELETE) {
								break;
							}
							return false;
						}

						if ((task.getMode() != 'D')
								&& (rec.isModified())
								&& (!executeRecordVerification(task))) {
							return false;
						}
						break;
					}
					// The deleted-record path reaches the handlers without running the body.
					return true;
				}

				// control prefix
				case 1005:
					// The control prefix goes on, with the task at control level, for a parkable
					// control; otherwise the control's validate flag is cleared and the event
					// refused.
					if (handleCtrlPrefix(currEvent)) {
						return true;
					}
					currEvent.getControl().setValidateControl(false);
					return false;

				// control suffix
				case 1006: {
					// The control suffix runs only for a control, when the flow was not stopped at
					// a control, and only at control level.
					if (control != null && getStopExecutionCtrl() == null) {
						if (task.getLevel() != 'C') {
							return false;
						}
						// A writable control's screen value must pass validation; a refused value
						// stops the flow and the suffix.
						if (!control.isReadOnly()) {
							String value = ClientManager.getControlValue(control);
							task.setCurrentCtrl((ControlBase) null);
							if (!task.isEndingTask() && control.getType() != GuiEnums.ControlType.CTRL_TYPE_BROWSER
									&& value != null && !control.validateAndSetValue(value, true)) {
								setStopExecution(true);
								return false;
							}
						}
						if (!aborted) {
							ClientManager.updateTaskUi(task);
						}
						control.setValidateControl(false);
						boolean toClose = task.checkProp(206, false);
						// A data control is checked through processNode when the record is not the
						// initial one (or the task is not inserting a row in mode 'C'), is
						// modified, or must close; failing keeps the validate flag and refuses.
						// Passing parks the control and marks its suffix done.
						if (control.isDataCtrl()
								&& ((!task.isInitialRecord() && (task.getMode() != 'C'
										|| !((GridForm) task.getForm()).isRowInserted()))
										|| rec.isModified() || toClose)
								&& !executeControlVerification(control)) {
							control.setValidateControl(true);
							return false;
						}
						task.setLastParkedControl(control);
						control.setControlSuffixDone(true);
						break;
					}
					return false;
				}

				// Codes 2001 to 2021 are handed to a helper and go no further, except 2017 and
				// 2018, which continue to the handlers.
				case 2001:
					handleLineSelection(control, rowNum, currEvent.isSilent());
					return false;

				case 2002:
					handleLineActivation(control, rowNum, currEvent.isSilent());
					return false;

				case 2003:
					handleTaskControlEvent(task, control, currEvent);
					return false;

				case 2004:
					handleEventAction(currEvent);
					return false;

				case 2005:
					handleEvent(control, gf, currEvent);
					return false;

				case 2006:
					handleLine(control, rowNum);
					return false;

				case 2007:
					handleLineValue(control, rowNum, currEvent.getParam(), currEvent.getValue());
					return false;

				case 2008:
					handleControlRefresh(control);
					return false;

				case 2009:
					handleToggle(currEvent, true);
					return false;

				case 2010:
					handleToggle(currEvent, false);
					return false;

				case 2017:
					flushKeyboardBuffer(currEvent.getTask());
					break;

				case 2018:
					gf.updateColumnState(false, currEvent.getColumnState());
					break;

				case 2019:
					handleTaskEvent(task);
					return false;

				case 2020:
					handleLineUpdate(control, rowNum);
					return false;

				case 2021:
					handleLineRemoval(control, rowNum);
					return false;

				default:
					break;
				}
			} else if (task.keyboardBuffer.text.length() != 0)
				flushKeyboardBuffer(task);

			return true;
		} catch (Throwable thrown) {
			throw sneakyRethrow(thrown);
		}
	}

	private void handleEvent(FormControl task,
			GridForm grid, Event2 event) {
		// task is a FormControl here. Without a row the grid's current row is used. A plain
		// control moves to the row and takes the focus; check boxes, lists, radios, buttons,
		// selection controls and non-silent tabs only take the focus, and silent clicks on those
		// do nothing.
		int rowNumber = event.getDisplayLine();
		if (rowNumber == Integer.MIN_VALUE) {
			rowNumber = grid.getCurrRow(); // get the current row.
		}

		if ((task.getType() != GuiEnums.ControlType.CTRL_TYPE_CHECKBOX)
				&& (task.getType() != GuiEnums.ControlType.CTRL_TYPE_LIST)
				&& (task.getType() != GuiEnums.ControlType.CTRL_TYPE_RADIO)
				&& (task.getType() != GuiEnums.ControlType.CTRL_TYPE_BUTTON)
				&& ((task.getType() != GuiEnums.ControlType.CTRL_TYPE_TAB) || (event.isSilent()))
				&& (!task.isSelectionCtrl())) {
			performRowDrilldown(task, rowNumber, event.getClickType());
		} else {
			performDrilldown(task, event.getClickType(), rowNumber, event.isSilent());
		}
	}

	/**
	 * Applies the event to the grid's current control, if there is one.
	 */
	private void handleControlEvent(GridForm gf, Event2 event) {
		FormControl task = gf.getCurrentControl(true);
		if (task == null) {
			return;
		}

		handleEvent(task, gf, event);
	}

	/**
	 * Creates a record prefix event for the given row and hands it over for
	 * processing.
	 * 
	 * @param gf
	 *            - grid that is marked for refresh at the end
	 * @param rowNumber
	 *            row number of the record
	 * @param recordDestCtrl
	 *            - control of the event; refreshed after the event is handed over
	 */
	private void postEvent(GridForm gf, int rowNumber,
			FormControl recordDestCtrl) {
		Event2 event = null;

		// create an internal event to update the record
		event = new Event2(recordDestCtrl, rowNumber);

		// target event type
		event.setInternal(1003);

		// processEvent runs the record prefix now, not through the queue; the control is then
		// redrawn and the grid marked for refresh.
		processEvent(event, false);

		if (recordDestCtrl != null)
			recordDestCtrl.refreshDisplay();

		gf.setRefreshRequired(true);
	}

	private void fillEventInfo(Event2 event) {
		Task task;
		ArgumentList argList;
		String TreeInfo;
		GridForm gf;

		// Only tree events 378 and 379 without arguments get two: the row's node id (the current
		// row when none is given), formatted through a numeric picture and padded, and the row's
		// description. The type string pairs the NUMERIC and ALPHA codes, and "0" plus '1' or '0'
		// carries whether the row is selected.
		if (event.getArgList() == null) {
			if (event.getType() == 'I') {
				switch (event.getInternalCode()) {
				case 378:
				case 379:
					// get task associated with the event

					task = event.getTask();
					gf = (GridForm) task.getForm();

					if (gf.getTree() == null)
						break;

					argList = new ArgumentList();
					int rowNumber = event.getDisplayLine();
					if (rowNumber == Integer.MIN_VALUE)
						rowNumber = gf.getCurrRow();

					int nAbsColNumber = gf.getTree().getNodeId(rowNumber);
					String row = FieldFormatter.getInstance()
							.formatValueWithPad(nAbsColNumber + "", null,
									new Picture("3",
											DataTypes.FieldType.NUMERIC,
											task.getCompIdx()), task.getCompIdx(),
											BlobCodec.CODE_ZERO);

					String desc = ((FormControl) gf.getTreeCtrl())
							.getDescription(rowNumber);

					char selection = '0';
					if (((FormControl) gf.getTreeCtrl())
							.isSelected(rowNumber))
						selection = '1';

					String[] argListValues = new String[] { row, desc };

					TreeInfo = (char) DataTypes.FieldType.NUMERIC.getCode()
							+ ""
							+ (char) DataTypes.FieldType.ALPHA.getCode();
					argList.fill(2, TreeInfo, argListValues, "0" + selection);
					event.setArgList(argList);

					break;

				default:
					break;
				}
			} else {
				event.getType();
			}
		}
	}

	private void prepareEvent(Event2 event) {
		if (event.getArgList() == null) {
			event.getType();
		}
	}

	/**
	 * Runs the record suffix when the task is at record level.
	 * 
	 * @param task
	 * @param commandPosted
	 * @return true if the record suffix ran and execution is stopped
	 */
	public boolean refreshRecord(Task task, Ref<Boolean> commandPosted) {
		// Only a task at record level is touched: commandPosted is reset to false, the record
		// suffix runs now, and the stop flag tells whether it stopped. Any other level returns
		// false with commandPosted unchanged.
		char level = task.getLevel();
		boolean stopped = false;

		if (level == 'R') {
			commandPosted.value = false;
			handleInternalEvent(task, 1004);

			if (getStopExecution()) {
				stopped = true;
			}
		}

		return stopped;
	}

	/**
	 * Posts a record prefix event for the task.
	 * @param task - task that posts this event
	 * @param grid - grid
	 * @param runTabPageChangeEvent
	 */
	public void postRecordChange(Task task, GridForm grid, boolean runTabPageChangeEvent)
	{
		// addInternalEvent only queues the record prefix, so the check after it sees the stop flag
		// as it was before the prefix runs; the grid then moves with 'B'.
		if (!getStopExecution())
		{
			addInternalEvent((AbstractTask) task, 1003);
			// The form moves in the record to its first control only when neither the prefix nor
			// an earlier step stopped execution.
			if (runTabPageChangeEvent && !getStopExecution())
			{
				if (grid != null)
				{
					grid.moveInRow(null, 'B');
				}
			}
		}
	}

   /**
    * Handles a single runtime event: internal events, out of sequence commands and menu events.
    */
   private void processCommand(Event2 event) {
      final Task task = event.getTask();
      MGData mgData = task.getMgData();
      GridForm gridForm = (GridForm) task.getForm();
      FormControl formControl = event.getControl();
      ClientBase clientBase = task.getClient();

      // event handling aborted, continue to next event
      if (aborted)
         return;

      // An aborted manager handles nothing here. A user event ('U') is handled as a copy built
      // from its user event definition.
      Event2 currEvent;
      if (event.getType() == 'U') {
         currEvent = new Event2(event.getUserEvent(), event);
      } else {
         currEvent = event;
      }

      try {
         // The event is pushed for the duration; the finally block's popEvent removes whatever is
         // on top.
         pushRtEvent(currEvent);

         if (currEvent.getType() == 'S') {
            // the key's action in the key map
            int res = translateKeyToAction(task, currEvent.getKbdItem(), false);

            // A key with an action is replaced by a copy carrying that internal code and no
            // argument list, so the copy is dispatched as the action instead of the key.
            if (res != 0) {
               // override the returned result
               currEvent = new Event2(currEvent, currEvent);
               currEvent.setInternalCode(res);
               currEvent.setArgList((ArgumentList) null);
            }
         }

         char eventType = currEvent.getType();
         // Internal actions run only when the event is not consumed, the interaction mode allows
         // the code and the manager is not suspended; every case returns except those that break,
         // which then notify the control that the action is done.
         if (eventType == 'I' && !currEvent.isConsumed() && isActionAllowed(currEvent.getInternalCode())
               && !suspended) {
            EditState editState = mgData.getEditState();
            DataView dataView = (DataView) task.getDataView();
            Record rec = dataView.getCurrentRecord();
            int actionCode = currEvent.getInternalCode();

            switch (actionCode) {
               // 4 to 7 and 54 do nothing here except reach that notification.
               case 4:
               case 5:
               case 6:
               case 7:
               case 54:
                  break;

               // editing actions
               case 1:
               case 9:
               case 10:
               case 11:
               case 43:
               case 44:
               case 49:
               case 50:
               case 51:
               case 52:
               case 57:
               case 58:
               case 59:
               case 60:
               case 61:
               case 239:
               case 240:
               case 286:
               case 410:
                  // Editing actions need a form and a parked control. In mode 'E', a character
                  // input (1 or 60) on an ALPHA, UNICODE or NUMERIC control outside a table, with
                  // property 486 set and no edit mark, feeds the incremental locate instead.
                  // Otherwise the mask editor applies the action to the parked control (to the
                  // event's control for 410) and the control is updated; an auto-skip result steps
                  // on with 63, a restart result restarts the edit.
                  if (gridForm != null && task.getLastParkedControl() != null) {
                     if ((actionCode == 1 || actionCode == 60) && task.getMode() == 'E' && formControl != null && !formControl.isInTable()
                           && task.checkProp(486, false)
                           && (formControl.getStorageType() == DataTypes.FieldType.ALPHA
                                 || formControl.getStorageType() == DataTypes.FieldType.UNICODE
                                 || formControl.getStorageType() == DataTypes.FieldType.NUMERIC)
                           && currEvent.getEditMark() == null) {
                        handleTextEditing(currEvent);
                        return;
                     }
                     ControlBase editControl = actionCode == 410 ? formControl : task.getLastParkedControl();
                     EditResult editResult = Manager.textMaskEditor.processAction(editControl, actionCode,
                           currEvent.getEditValue(), currEvent.getEditMark());
                     onEditAction(formControl, actionCode);
                     if (editResult == EditResult.EDIT_AUTOSKIP) {
                        handleInternalEvent(task, 63);
                     } else if (editResult == EditResult.EDIT_RESTART && formControl != null) {
                        formControl.restartEdit();
                     }
                  }
                  break;

               // 13 is re-raised at once as the exit event.
               case 13: {
                  Event2 exitEvent = new Event2(currEvent, currEvent);
                  exitEvent.setInternalCode(InternalEvents.EXIT_TASK);
                  handleEvent(exitEvent);
                  return;
               }

               // A subform exits by ending the first task of the current MGData instead of the
               // subform task itself. The server is told of the close; the task's window is then
               // aborted and its form closed, which ends the events loop of the main window.
               case 14: {
                  Task exiting = task.isSubform() ? MGDataManager.getInstance().getCurrentMgData().getFirstTask() : task;
                  MGData exitData = exiting.getMGData();
                  exitData.getCommandsQueue().addCommand(CommandFactory.createCloseCommand(exiting.getTaskTag(), 0));
                  clientBase.execute(ClientBase.TaskCommandMode.TASKS_AND_COMMANDS);
                  exiting.endTask(currEvent.isReversibleExit(), false, currEvent.isExitByError());
                  exitData.abort();
                  ActionHelper.getInstance().closeForm((GridForm) exiting.getForm(),
                        exiting == MGDataManager.getInstance().getActiveData().getFirstTask());
                  return;
               }

               // A button goes through focusControl first; a copy of the button event, aimed at
               // the button's raise event when it has one, then runs unless its type is 'N', with
               // immediate-action buttons enabling action 34 and the button's arguments attached.
               case 18:
               case 242:
                  if (formControl.getType() == GuiEnums.ControlType.CTRL_TYPE_BUTTON) {
                     // the control's focus handling first: the parked control's text goes into its field
                     focusControl(formControl, formControl.getDisplayLine(false), false);
                     Event2 buttonEvent = new Event2(formControl);
                     if (formControl.getRaiseEvent() != null) {
                        buttonEvent.setEventFrom(formControl.getRaiseEvent());
                     }
                     if ('N' != buttonEvent.getType()) {
                        if (formControl.isImmediateAction()) {
                           Task buttonTask = buttonEvent.getTask();
                           if (buttonTask != null) {
                              buttonTask.getActionManager().enable(34, true);
                           }
                        }
                        buttonEvent.setArgList(formControl.getArgList());
                        buttonEvent.markButtonEvent();
                        handleEvent(buttonEvent);
                     }
                     return;
                  }
                  // A tab control turns the action into control event 34; a radio control
                  // refreshes itself; any other control takes the focus.
                  if (formControl.getType() == GuiEnums.ControlType.CTRL_TYPE_TAB) {
                     handleInternalEventWithControl(formControl, 34);
                     return;
                  }
                  if (formControl.getType() == GuiEnums.ControlType.CTRL_TYPE_RADIO) {
                     formControl.refreshRadio();
                  }
                  focusControl(formControl, formControl.getDisplayLine(false), false);
                  return;

               // 24 sends server event 340 for the first task of the current data and runs the
               // client.
               case 24:
                  mgData.getCommandsQueue().addCommand(CommandFactory.createEventCommand(
                        MGDataManager.getInstance().getCurrentMgData().getFirstTask().getTaskTag(), 340));
                  clientBase.execute(ClientBase.TaskCommandMode.TASKS_AND_COMMANDS);
                  return;

               // 28 ends the first task of the current data.
               case 28:
                  MGDataManager.getInstance().getCurrentMgData().getFirstTask()
                        .endTask(currEvent.isReversibleExit(), false, false);
                  return;

               // Enter record in modify mode
               case 30: {
                  // 30 needs mode 'M' or property 475. The record suffix runs; unless it stopped,
                  // the task goes to 'M'. From a mode other than 'C' the view is forced to refresh
                  // and the record prefix runs. From 'C' both suffixes are skipped while the view
                  // refresh 295 runs, and the mode ends 'M' only when the view holds no changes
                  // and the current record is not an insert, else 'C'.
                  if (task.getMode() != 'M' && !task.getProp(475).getValueBoolean())
                     return;

                  task.saveCurrentMode();
                  char prevMode = task.getOriginalMode();
                  handleInternalEvent(task, 1004);
                  if (!isStopExecution()) {
                     task.setMode('M');
                     if (prevMode != 'C') {
                        dataView.setForceRefresh(true);
                        handleInternalEvent(task, 1003);
                        if (formControl != null)
                           formControl.refreshDisplay();
                     } else {
                        task.setSkipRecordSuffix(true);
                        task.setSkipControlSuffix(true);
                        handleInternalEvent(task, 295);
                        if (formControl != null)
                           formControl.refreshDisplay();

                        task.setSkipRecordSuffix(false);
                        task.setSkipControlSuffix(false);

                        if (!dataView.hasChanges() && dataView.getCurrentRecord().getMode() != ViewMode.INSERT) {
                           task.setMode('M');
                        } else {
                           task.setMode('C');
                        }
                        gridForm.setModeIndicator('C');
                     }

                     task.setRequestedMode('M');
                     task.applyModeChange();
                  }
                  return;
               }

               // 31 cancels only in mode 'C' or with property 475.
               case 31:
                  if ((task.getMode() != 'C') && !task.getProp(475).getValueBoolean())
                     return;

                  executeCancel(task, editState);
                  return;

               // Enter record in edit mode
               case 32: {
                  // 32 mirrors 30 for mode 'E', is also refused for a blocked task, and shows
                  // indicator 'F' after a prefix.
                  if ((task.getMode() != 'E' && !task.getProp(475).getValueBoolean()) || task.isBlocked())
                     return;

                  task.saveCurrentMode();
                  char prevMode = task.getOriginalMode();
                  handleInternalEvent(task, 1004);
                  if (!isStopExecution()) {
                     task.setMode('E');

                     if (prevMode != 'C') {
                        dataView.setForceRefresh(true);
                        handleInternalEvent(task, 1003);
                        if (formControl != null)
                           formControl.refreshDisplay();
                        gridForm.setModeIndicator('F');
                     } else {
                        task.setSkipRecordSuffix(true);
                        task.setSkipControlSuffix(true);
                        handleInternalEvent(task, 295);
                        if (formControl != null)
                           formControl.refreshDisplay();

                        task.setSkipRecordSuffix(false);
                        task.setSkipControlSuffix(false);

                        if (!dataView.hasChanges() && dataView.getCurrentRecord().getMode() != ViewMode.INSERT) {
                           task.setMode('E');
                        } else {
                           task.setMode('C');
                        }
                        gridForm.setModeIndicator('C');
                     }
                     task.setRequestedMode('E');
                     task.applyModeChange();
                  }
                  return;
               }

               // 33 saves the record through processRecordChange.
               case 33:
                  handleEditCommand(currEvent, task, gridForm, formControl, rec, true);
                  return;

               // 34 refreshes the control's field without redrawing its line.
               case 34:
                  refreshControl(formControl, false);
                  return;

               // 35 clears the value-changed flag of the last focused control of the task's data.
               case 35: {
                  FormControl lastFocusedControl = ControlUtils.getLastFocusedControl(task.getMgData().getId());
                  if (lastFocusedControl != null) {
                     lastFocusedControl.setValueChanged(false);
                  }
                  return;
               }

               // 36 deletes the current record through deleteRecord, asking for confirmation.
               case 36:
                  if (handleEditAction(currEvent, task, dataView, rec, false))
                     return;
                  return;

               // 42 runs only with property 200: the record suffix runs with the stop-process flag
               // up, lowered in finally, and the task exits unless aborted.
               case 42:
                  if (!task.checkProp(200, false))
                     return;
                  try {
                     task.setInStopProcess(true);
                     handleInternalEvent(task, 1004);
                  } finally {
                     task.setInStopProcess(false);
                  }
                  if (!aborted) {
                     handleInternalEvent(task, InternalEvents.EXIT_TASK);
                  }
                  return;

               // 62 and 63 step one control with 'P' or 'N' in STEP mode with the step-navigation
               // flag up; mode, direction and flag are cleared afterwards.
               case 62:
                  if (gridForm != null) {
                     ClientContext.getInstance().setInStepNavigation(true);
                     task.setNavigationMode(RowNavigation.NavigationMode.STEP);
                     task.setDirection(RowNavigation.FlowDirection.BACK);
                     gridForm.moveInRow(null, 'P');
                     task.setNavigationMode(RowNavigation.NavigationMode.NONE);
                     task.setDirection(RowNavigation.FlowDirection.NONE);
                     ClientContext.getInstance().setInStepNavigation(false);
                  }
                  return;

               case 63:
                  if (gridForm != null) {
                     ClientContext.getInstance().setInStepNavigation(true);
                     task.setNavigationMode(RowNavigation.NavigationMode.STEP);
                     task.setDirection(RowNavigation.FlowDirection.FORE);
                     gridForm.moveInRow(null, 'N');
                     task.setNavigationMode(RowNavigation.NavigationMode.NONE);
                     task.setDirection(RowNavigation.FlowDirection.NONE);
                     ClientContext.getInstance().setInStepNavigation(false);
                  }
                  return;

               // 64 to 67, 70 to 73 and 383 to 386 only move the grid's view, passing their pair
               // of characters on to moveInView.
               case 64:
                  if (gridForm != null)
                     gridForm.moveInView('R', 'P');
                  return;

               case 65:
                  if (gridForm != null)
                     gridForm.moveInView('R', 'N');
                  return;

               case 66:
                  if (gridForm != null)
                     gridForm.moveInView('P', 'P');
                  return;

               case 67:
                  if (gridForm != null)
                     gridForm.moveInView('P', 'N');
                  return;

               // 68 and 69 move with 'B' or 'E' in FAST mode and put the earlier mode and
               // direction back; during a sort refresh the task's settings are left untouched.
               case 68:
                  if (gridForm != null) {
                     RowNavigation.NavigationMode prevNavigationMode = task.getNavigationMode();
                     RowNavigation.FlowDirection prevDirection = task.getDirection();
                     if (!inSortRefresh) {
                        task.setNavigationMode(RowNavigation.NavigationMode.FAST);
                        task.setDirection(RowNavigation.FlowDirection.BACK);
                     }
                     gridForm.moveInRow(null, 'B');
                     if (!inSortRefresh) {
                        task.setNavigationMode(prevNavigationMode);
                        task.setDirection(prevDirection);
                     }
                  }
                  return;

               case 69:
                  if (gridForm != null) {
                     RowNavigation.NavigationMode prevNavigationMode = task.getNavigationMode();
                     RowNavigation.FlowDirection prevDirection = task.getDirection();
                     if (!inSortRefresh) {
                        task.setNavigationMode(RowNavigation.NavigationMode.FAST);
                        task.setDirection(RowNavigation.FlowDirection.FORE);
                     }
                     gridForm.moveInRow(null, 'E');
                     if (!inSortRefresh) {
                        task.setNavigationMode(prevNavigationMode);
                        task.setDirection(prevDirection);
                     }
                  }
                  return;

               case 70:
                  if (gridForm != null)
                     gridForm.moveInView('P', 'B');
                  return;

               case 71:
                  if (gridForm != null)
                     gridForm.moveInView('P', 'E');
                  return;

               case 72:
                  if (gridForm != null)
                     gridForm.moveInView('T', 'B');
                  return;

               case 73:
                  if (gridForm != null)
                     gridForm.moveInView('T', 'E');
                  return;

               // 75 and 275 move from the event's control with 'N' or 'P'.
               case 75:
                  if (gridForm != null)
                     gridForm.moveToControl(formControl, 'N');
                  return;

               // 77 refreshes the form and its table, then steps on with 63.
               case 77:
                  if (gridForm != null) {
                     gridForm.refresh();
                     FormControl tableControl = (FormControl) gridForm.getTableControl();
                     if (tableControl != null) {
                        GuiCommands.add(GuiEnums.UiCommand.REFRESH_TABLE, tableControl, 0, false);
                     }
                  }
                  handleInternalEvent(task, 63);
                  return;

               // 156 takes the control's help index, or the form's; only URL help items are shown,
               // translated, and modal when the form's window is modal.
               case 156: {
                  String helpIndex;
                  if (formControl != null) {
                     helpIndex = getHelpIndex(formControl);
                  } else {
                     helpIndex = gridForm.getHelpIndex();
                  }
                  if (helpIndex != null) {
                     boolean modal = gridForm.getFormWindow().getWindowType() == GuiEnums.WindowType.MODAL;
                     HelpItem helpItem = task.getHelpItem(Integer.parseInt(helpIndex));
                     switch (helpItem.getType()) {
                        case HLP_TYP_URL: {
                           String url = ((UrlHelpItem) helpItem).url;
                           String translatedUrl = ClientContext.getInstance().getLanguageData().translate(url)
                                 .toString();
                           ControlUtils.getHelpViewer().show(translatedUrl, modal);
                           break;
                        }
                        default:
                           break;
                     }
                  }
                  return;
               }

               // 165: after a record suffix that did not stop, the server gets event 165, the view
               // content is invalidated, a non-simple table returns to its first record and moves
               // its temporary editor there, and the record prefix runs.
               case 165:
                  handleInternalEvent(task, 1004);
                  if (!isStopExecution()) {
                     Command command = CommandFactory.createEventCommand(task.getTaskTag(), actionCode);
                     task.getDataViewContent().invalidate();
                     task.getCommandsQueue().addCommand(command);
                     if (!gridForm.isSimpleTable()) {
                        dataView.setTopRecordIndex(0);
                        if (gridForm.isTmpEditorShown()) {
                           gridForm.setTmpEditorIndex(gridForm.getVisibleLine(dataView.getCurrentRecordIndex()));
                           GuiCommands.add(GuiEnums.UiCommand.UPDATE_TMP_EDITOR_INDEX, gridForm.getTableControl());
                        }
                     }
                     handleInternalEvent(task, 1003);
                     if (formControl != null) {
                        formControl.refreshDisplay();
                     }
                  }
                  return;

               // 180 redisplays the parked control's field and focuses it, then updates the
               // event's control with 1007.
               case 180:
                  if (task.getLastParkedControl() != null) {
                     Field parkedField = (Field) task.getLastParkedControl().getField();
                     if (parkedField != null) {
                        parkedField.updateDisplay();
                        Manager.setFocus(task.getLastParkedControl());
                     }
                  }
                  onEditAction(formControl, actionCode);
                  return;

               // 189 and 413 send a mark command for the control through showTaskList.
               case 189:
               case 413:
                  handleZoom(task, formControl);
                  return;

               // 209 puts the context field back to its original value when it has pending
               // changes, redraws the table and steps on with 63.
               case 209:
                  if (context != null && context.hasPendingChanges()) {
                     context.setValue(context.getOriginalValue(), true, true, true, false);
                     context.updateDisplay();
                     FormControl tableControl = (FormControl) gridForm.getTableControl();
                     if (tableControl != null) {
                        GuiCommands.add(GuiEnums.UiCommand.REFRESH_TABLE, tableControl, 0, false);
                     }
                     handleInternalEvent(task, 63);
                  }
                  return;

               case 213:
                  formControl.applyBold();
                  return;

               case 214:
                  formControl.applyItalic();
                  return;

               case 215:
                  formControl.applyUnderline();
                  return;

               case 216:
                  formControl.applyStrikeout();
                  return;

               // 245 activates the top form's task when the environment reports a special task
               // closing.
               case 245:
                  if (ClientContext.getInstance().getEnvironment().isSpecialTaskClosing()) {
                     activateTask((Task) task.getTopForm().getTask(), null, false);
                  }
                  return;

               case 255:
                  formControl.applyBullets();
                  return;

               case 256:
                  formControl.setAlignment(Alignment.LEFT);
                  return;

               case 257:
                  formControl.setAlignment(Alignment.RIGHT);
                  return;

               case 258:
                  formControl.setAlignment(Alignment.CENTER);
                  return;

               // sort the data view by a column or by the given arguments
               case 268:
               case 585: {
                  // 268 needs a control with a field; 585 sorts by its arguments. The last focused
                  // control's suffix runs, the focus moves to this task, and a record suffix runs
                  // unless at task level; any stop ends the sort there.
                  if (actionCode != 585 && formControl.getField() == null) {
                     return;
                  }
                  Task lastFocusedTask = ClientContext.getInstance().getLastFocusedTask();
                  FormControl lastFocusedControl = ControlUtils.getLastFocusedControl(ControlUtils.getCurrentMgdId());
                  if (lastFocusedControl != null) {
                     handleInternalEventWithControl(lastFocusedControl, 1006);
                  }
                  if (!isStopExecution()) {
                     task.transferFocus(lastFocusedTask);
                  }
                  if (!isStopExecution() && task.getLevel() != 'T') {
                     handleInternalEvent(task, 1004);
                  }
                  if (!isStopExecution()) {
                     // The view content is invalidated before the sort command goes out: 585 sends
                     // the view position and the event's arguments, 268 marks the column and sends
                     // direction, column, field and position.
                     task.getDataViewContent().invalidate();
                     Command command;
                     if (actionCode == 585) {
                        if (((GridForm) task.getForm()).isTmpEditorShown()) {
                           gridForm.setRefreshRequired(true);
                        }
                        command = CommandFactory.createSortDataViewCommand(task.getTaskTag(),
                              (int) ((DataView) task.getDataView()).getPosition(), currEvent.getArgList());
                     } else {
                        GuiCommands.add(GuiEnums.UiCommand.CHANGE_COLUMN_SORT_MARK, currEvent.getControl(),
                              currEvent.getDirection(), false);
                        command = CommandFactory.createColumnSortCommand(task.getTaskTag(), currEvent.getDirection(),
                              formControl.getColumnIndex(), formControl.getField().getId(),
                              (int) ((DataView) task.getDataView()).getPosition());
                     }
                     task.getCommandsQueue().addCommand(command);
                     ClientManager.getClientForTask(task).execute(ClientBase.TaskCommandMode.TASKS_AND_COMMANDS);
                     // The view returns to its first record. inSortRefresh keeps 68 from changing
                     // the navigation settings; a task that is not an ancestor of the last focused
                     // task goes to its first record with 68, otherwise the record prefix runs and
                     // focus and display return to the last focused task and control.
                     dataView.setTopRecordIndex(0);
                     gridForm.setTmpEditorIndex(0);
                     inSortRefresh = true;
                     if (!task.isAncestorOf(ClientContext.getInstance().getLastFocusedTask())) {
                        handleInternalEvent(task, 68);
                     } else {
                        handleInternalEvent(task, 1003);
                        if (!isStopExecution() && !task.isClosing()) {
                           lastFocusedTask.transferFocus(task);
                        }
                        if (!isStopExecution() && lastFocusedControl != null) {
                           lastFocusedControl.refreshDisplay();
                        }
                     }
                     inSortRefresh = false;
                  }
                  return;
               }

               case 275:
                  if (gridForm != null)
                     gridForm.moveToControl(formControl, 'P');
                  return;

               // 293 to 295 refresh the view through processViewRefresh.
               case 293:
               case 294:
               case 295:
                  handleSelection(currEvent);
                  return;

               // 301 on a control other than a table, label, image or tree raises 42 when enabled,
               // else 34 when enabled.
               case 301: {
                  GuiEnums.ControlType controlType = formControl.getType();
                  if (controlType != GuiEnums.ControlType.CTRL_TYPE_TABLE
                        && controlType != GuiEnums.ControlType.CTRL_TYPE_LABEL
                        && controlType != GuiEnums.ControlType.CTRL_TYPE_IMAGE
                        && controlType != GuiEnums.ControlType.CTRL_TYPE_TREE) {
                     int controlEvent = 0;
                     if (formControl.getTask().getActionManager().isEnabled(42)) {
                        controlEvent = 42;
                     } else if (formControl.getTask().getActionManager().isEnabled(34)) {
                        controlEvent = 34;
                     }
                     if (controlEvent != 0) {
                        handleInternalEventWithControl(formControl, controlEvent);
                     }
                  }
                  return;
               }

               // 378 starts and 379 ends the edit of the parked control, on the GUI's line when
               // the GUI raised it, else on the grid's line.
               case 378:
               case 379:
                  if (gridForm != null && gridForm.getTable() != null) {
                     boolean guiTriggered = currEvent.isGuiTriggered();
                     setRowEditing(task, currEvent.getInternalCode() == 378,
                           guiTriggered ? currEvent.getDisplayLine() : gridForm.getDisplayLine());
                  }
                  return;

               case 380:
                  if (gridForm == null || gridForm.getTable() == null) {
                     return;
                  }
                  // falls through: create a record like case 37

               // leave the current record and create a new one after it
               case 37:
                  // Frozen local data refuses with a message in a table form and cancels in any
                  // other.
                  if (task.getLocalData().isFrozen()) {
                     if (gridForm.getTable() != null) {
                        ClientManager.writeMessage(task, ErrorCodes.ILLEGAL_TABLE_OPERATION, false);
                        return;
                     }
                     executeCancel(task, editState);
                     return;
                  }
                  // not a reentrant call to leave record
                  if (task.isInLeaveRecord()) {
                     return;
                  }

                  // The in-leave flag guards against re-entry and is lowered in finally.
                  task.setInLeaveRecord(true);
                  try {
                     // A task at control level runs the parked control's suffix forward first; a
                     // stop ends the action.
                     if (task.getLevel() == 'C') {
                        task.setDirection(RowNavigation.FlowDirection.FORE);
                        handleInternalEventWithControl(task.getLastParkedControl(), 1006);
                        task.setDirection(RowNavigation.FlowDirection.NONE);
                        if (isStopExecution()) {
                           return;
                        }
                     }

                     boolean valueState;
                     // An unmodified record in mode 'C' without property 206 only restarts: task
                     // level, record prefix, then a move with 'B'. With 206 its suffix runs and
                     // the value state is false; any other record starts with true.
                     if (task.getMode() == 'C' && rec != null && !rec.isModified()) {
                        if (!task.checkProp(206, false)) {
                           task.setLevel('T');
                           handleInternalEvent(task, 1003);

                           if (!isStopExecution() && gridForm != null) {
                              task.setLastParkedControl(null);
                              gridForm.moveInRow(null, 'B');
                           }
                           return;
                        }
                        handleInternalEvent(task, 1004);
                        if (isStopExecution() || task.isStopped()) {
                           return;
                        }
                        valueState = false;
                     } else {
                        valueState = true;
                     }

                     // leaveRecord() may change the value state
                     Ref<Boolean> refValueState = new Ref<>(valueState);
                     // leaveRecord runs the suffix at record level, which sets the value state to
                     // false, and returns true when it stopped.
                     if (leaveRecord(task, refValueState)) {
                        return;
                     }
                     boolean newValueState = refValueState.value;

                     if (((GridForm) task.getForm()).getCurrentRecord(false) != null || !task.isEmpty()) {
                        if (gridForm != null) {
                           int leavingCtrlIndex;
                           int leavingCtrlLineNumber;
                           if (gridForm.getTable() != null) {
                              if (actionCode != 380) {
                                 leavingCtrlIndex = gridForm.getTable().getRecordIndex(gridForm.getDisplayLine());
                                 leavingCtrlLineNumber = gridForm.getDisplayLine();
                              } else {
                                 leavingCtrlIndex = gridForm.getDisplayLine();
                                 leavingCtrlLineNumber = 0;
                              }
                           } else {
                              leavingCtrlIndex = 0;
                              leavingCtrlLineNumber = 0;
                           }

                           // No record is added while a 'C' mode task is still inserting.
                           if ((task.getMode() != 'C') || !task.isInInsertProcess())
                              gridForm.addRecord(newValueState, leavingCtrlIndex, leavingCtrlLineNumber);
                        }
                        selectNextRecord(task, gridForm, true);
                     }
                     // Enter on empty record
                     if ((task.getLastParkedControl() == null) && task.isEmpty()) {
                        handleInternalEvent(task, ErrorCodes.EMPTY_RECORD_ENTRY);
                     }
                  } finally {
                     task.setInLeaveRecord(false);
                  }
                  return;

               // 382 zooms a zoomable focused control, or shows the temporary editor for one in a
               // table and focuses it.
               case 382: {
                  FormControl focusedControl = gridForm.getFocusedControl();
                  if (focusedControl != null && focusedControl.isZoomable()) {
                     handleZoom(task, formControl);
                     return;
                  }
                  if (focusedControl != null && focusedControl.isInTable()) {
                     focusedControl.setTmpEditorShown(true);
                     focusedControl.setRefreshNeeded(true);
                     GuiCommands.add(GuiEnums.UiCommand.SHOW_TMP_EDITOR, focusedControl, gridForm.getDisplayLine(), 0);
                     Manager.setFocus(focusedControl);
                  }
                  return;
               }

               case 383:
                  if (gridForm != null)
                     gridForm.moveInView('E', 'A');
                  return;

               case 384:
                  if (gridForm != null) {
                     setRowEditing(task, true, gridForm.getDisplayLine());
                     gridForm.moveInView('E', 'F');
                  }
                  return;

               case 385:
                  if (gridForm != null)
                     gridForm.moveInView('E', 'V');
                  return;

               case 386:
                  if (gridForm != null)
                     gridForm.moveInView('E', 'X');
                  return;

               // 387 cancels the task's transaction, then rolls back with the edit state's
               // commands.
               case 387:
                  task.getTransactionHandler().cancelFor(task);
                  executeRollback(task, editState, RollbackEventCommand.RollbackType.ROLLBACK);
                  return;

               case 393:
                  handleInternalEvent(task, 393);
                  return;

               // 420 is sent to the server as an event command.
               case 420:
                  task.getCommandsQueue().addCommand(CommandFactory.createEventCommand(task.getTaskTag(), actionCode));
                  ClientManager.getClientForTask(task).execute(ClientBase.TaskCommandMode.TASKS_AND_COMMANDS);
                  return;

               case 432:
                  // 432 with one argument toggles a subform by name in the task and its ancestors
                  // of the same data: a found subform without a task opens unless its type is
                  // CTRL_SUBFORM_NONE, one with a task is closed. With two arguments the second is
                  // a task tag, and the matching task up the chain is closed by its parent.
                  if (currEvent.getArgList() != null && currEvent.getArgList().getCount() == 1) {
                     String subformName = currEvent.getArgList().getValueAt(0, DataTypes.FieldType.ALPHA, 0);
                     if (subformName == null) {
                        return;
                     }
                     // look for the subform in the task and its parents of the same MGData
                     for (Task current = task; current.getForm() != null
                           && current.getMgdId() == task.getMgdId(); current = current.getParent()) {
                        FormControl subform = (FormControl) current.getForm().getControlByName(subformName,
                              GuiEnums.ControlType.CTRL_TYPE_SUBFORM);
                        if (subform != null) {
                           Task subformTask = subform.getSubformField();
                           if (subformTask == null) {
                              if (GuiEnums.SubformType.fromValue(subform.getProp(156).getValueInt())
                                    != GuiEnums.SubformType.CTRL_SUBFORM_NONE) {
                                 openSubform(current, subform);
                              }
                              return;
                           }
                           current.closeTask(subformTask, true);
                           return;
                        }
                     }
                     return;
                  }
                  if (currEvent.getArgList() != null && currEvent.getArgList().getCount() == 2) {
                     String taskTag = currEvent.getArgList().getValueAt(1, DataTypes.FieldType.NUMERIC, 0);
                     Task current = task;
                     Task parent;
                     for (; current.hasParentTask(); current = parent) {
                        parent = current.getParent();
                        if (taskTag.equals(current.getTaskTag())) {
                           parent.closeTask(current, true);
                           break;
                        }
                     }
                  }
                  return;

               // 459 and 545 go to the table and subform helpers.
               case 459:
                  handleTableEvent(gridForm, currEvent);
                  return;

               case 545:
                  openSubform(task, currEvent.getControl());
                  return;

               // 555 first activates the top form's task when a special task is closing.
               case 555:
                  if (ClientContext.getInstance().getEnvironment().isSpecialTaskClosing()) {
                     activateTask((Task) task.getTopForm().getTask(), null, false);
                  }
                  // A GUI-triggered event of a column (its header clicked) or of a control in it is
                  // re-raised as sort action 268 on the column, in the event's direction.
                  if (!isStopExecution() && currEvent.isGuiTriggered() && (formControl.isTableColumn() || formControl.hasColumn())) {
                     FormControl column = formControl.isTableColumn() ? formControl : (FormControl) formControl.getColumn();
                     if (column != null) {
                        Event2 sortEvent = new Event2(column, currEvent.getDirection(), 0);
                        sortEvent.setInternalCode(268);
                        ClientContext.getInstance().getEventsManager().handleEvent(sortEvent);
                     }
                  }
                  return;

               // 564 queues a press event for the control on its line, or for the grid when there
               // is no control.
               case 564:
                  if (formControl != null) {
                     GuiCommands.add(GuiEnums.UiCommand.PROCESS_PRESS_EVENT, formControl,
                           currEvent.getDisplayLine(), 0);
                     return;
                  }
                  GuiCommands.add(GuiEnums.UiCommand.PROCESS_PRESS_EVENT, gridForm, 0, 0);
                  return;

               // 572 makes a click: the control's suffix, then action 42 run now with 42 enabled
               // only for it, then the control's prefix again.
               case 572: {
                  handleInternalEventWithControl(formControl, 1006);
                  boolean wasEnabled = task.getActionManager().isEnabled(42);
                  if (!wasEnabled) {
                     task.getActionManager().enable(42, true);
                  }
                  Event2 clickEvent = new Event2(formControl, 0);
                  clickEvent.setInternalCode(42);
                  processEvent(clickEvent, false);
                  if (!wasEnabled) {
                     task.getActionManager().enable(42, false);
                  }
                  handleInternalEventWithControl(formControl, 1005);
                  return;
               }

               case 2011:
                  Manager.onSystemEvent();
                  return;

               // a value picked in a combo box or a radio panel, or a check box ticked: it goes to
               // the control's field (the event's value, else what the control holds)
               case 302:
                  if (formControl.isChoiceControl() || formControl.isCheckBox())
                     formControl.validateAndSetValue(currEvent.getValue() != null ? currEvent.getValue()
                           : ClientManager.getControlValue(formControl), true);
                  return;

               default:
                  return;
            }

            // Reached only by the cases that break, such as 4 to 7, 54 and the editing actions.
            if (formControl != null) {
               formControl.notifyActionDone(actionCode);
            }
            return;
         }

         if (currEvent.getType() == 'O') {
            // processing "out of sequence" command: write the gui command head to the logs
            Ref<String> headStr = new Ref<>(null);
            GuiLog.writeCommandHead(currEvent.getGuiObject(), currEvent.getGuiCommand(), currEvent.getGuiArgs(),
                  headStr);
            String head = headStr.value;
            if (head != null) {
               FlowMonitorQueue.getInstance().addMessage(head);
               Logger.getInstance().writeMessage(head);
            }
            return;
         }

         if (currEvent.getType() == 'M') {
            // event delivered to a menu
            String value = currEvent.menuProgram;
            // A menu event works on the waiting form's task for main-program menus, otherwise on
            // its own task; the command goes to the client that owns the menu entry.
            GridForm waitingForm = (GridForm) Manager.getWaitingForm();
            Task menuEventTask;
            if (currEvent.isMainProgMenu()) {
               menuEventTask = waitingForm.getTask();
            } else {
               menuEventTask = currEvent.getTask();
            }
            ExecMenuCommand menuCmd = CommandFactory.createMenuCommand(menuEventTask.getTaskTag(),
                  currEvent.getMenuUid(), currEvent.getMenuComp());
            ClientBase requestAppContext = ClientManager.getClient(Manager.getMenuManager()
                  .getOwnerContext(currEvent.getMenuUid(),
                        MGDataManager.getInstance().getComponentIndex(currEvent.getMenuComp())));
            // if parallel task should be created
            if (value != null && currEvent.getCallMode() == 'C' && !ClientContext.disableParallel
                  && requestAppContext.supportsParallel()) {
               // With a program, call mode 'C', parallel runs not disabled and supported by that
               // client, the program starts in parallel with the menu arguments and nothing else
               // happens.
               ArgumentList argList = new ArgumentList();
               argList.fill(currEvent.getMenuArgs(), currEvent.getTask().getComponentIndex());
               Operation.startParallelProgram(currEvent.getTask(), currEvent.menuProgram, argList,
                     currEvent.getMenuPrompt(), currEvent.menuDescription);
               return;
            }

            boolean switchedToOriginalData = false;
            // For a main-program menu whose waiting task has property 496, that task's data
            // becomes current and the task is activated; if the original data is no longer active
            // afterwards it is made current again.
            if (currEvent.isMainProgMenu()) {
               MGData originalMgData = MGDataManager.getInstance().getCurrentMgData();
               if (waitingForm.getTask().checkProp(496, false)) {
                  MGData filteredMgData = waitingForm.getTask().getMgData();
                  if (filteredMgData != originalMgData) {
                     MGDataManager.getInstance().setCurrentMgData(filteredMgData);
                  }
                  activateTask(menuEventTask, originalMgData, true);
                  switchedToOriginalData = originalMgData.isActive();
                  if (!switchedToOriginalData) {
                     MGDataManager.getInstance().setCurrentMgData(originalMgData);
                  }
               }
            }

            // Unless stopped, the menu command runs; after a data switch a clean run restores the
            // index if it moved, and a stopped run exits the menu task.
            if (!isStopExecution()) {
               int saveActiveDataIndex = MGDataManager.getInstance().getCurrentMgData().getId();
               if (switchedToOriginalData) {
                  MGDataManager.getInstance().setCurrentIndex(saveActiveDataIndex);
               }
               menuEventTask.getMgData().getCommandsQueue().addCommand(menuCmd);
               requestAppContext.execute(ClientBase.TaskCommandMode.TASKS_AND_COMMANDS);
               if (switchedToOriginalData) {
                  if (!isStopExecution()) {
                     if (MGDataManager.getInstance().getCurrentIndex() != saveActiveDataIndex) {
                        MGDataManager.getInstance().setCurrentIndex(MGDataManager.getInstance().getPrevIndex());
                     }
                     return;
                  }
                  handleInternalEvent(menuEventTask, InternalEvents.EXIT_TASK);
               }
            }
         }
         return;
      } finally {
         popEvent();
      }
   }

  /**
   * Makes the task current in its data, adds a mark command for the control to the task's commands
   * table and runs the client.
   */
  private void showTaskList(Task getTask, FormControl parentForm) {
    getTask.getMgData().setCurrentTask(getTask, null);
    CloseCommand cisCloseCommand = CommandFactory.createMarkCommand(getTask.getTaskId(), parentForm.getId());
    getTask.getCommandHolder().getCommandsTable().addCommand(cisCloseCommand);

    getTask.getClient().execute(ClientBase.TaskCommandMode.TASKS_AND_COMMANDS);
  }

  /**
   * The skipRefresh switch is raised around execute, so this select command for the task's parent
   * runs without the client refresh, and lowered afterwards.
   */
  private static void sendCommand(Task task, CommandsTable factory, SelectCommand.Mode type) {
    ClientBase client = task.getClient();
    // the command is sent without refreshing the client
    ClientRefreshCommand.skipRefresh = true;

    factory.addCommand(CommandFactory.createSelectCommand(task.getMgData().getParentTask(task).getTaskId(), type));
    client.execute(ClientBase.TaskCommandMode.TASKS_AND_COMMANDS);
    ClientRefreshCommand.skipRefresh = false;
  }

  /**
   * updates the record and saves it, or cancels the edit
   * @param myEvent
   * @param getTask
   * @param form
   * @param ctlWithEvent
   * @param currRec
   * @param doSave
   */
  private void processRecordChange(Event2 myEvent, Task getTask, GridForm form, FormControl ctlWithEvent, Record currRec, boolean doSave) {
    // The in-record-update flag guards against re-entry and is cleared on each exit that passes
    // it.
    if (getTask.isInRecordUpdate())
      return;

    getTask.setInRecordUpdate(true);

    // An edit-mode task not run locally, or a cancelled record, only restarts the record: task
    // level for the task and for the current control's task, then, unless running in the
    // background, record prefix and a move with 'B'.
    if (getTask.getMode() == 'E' && !ClientContext.getInstance().getEnvironment().isLocalTask(getTask.getTaskTag()) || currRec.isCancelled()) {
      getTask.setLevel('T');
      FormControl ctrl = ActionHelper.getCurrentControl();
      if (ctrl != null)
        ctrl.getForm().getTask().setLevel('T');
      if (!myEvent.isBackgroundEvent()) {
        handleInternalEvent(getTask, 1003);

        getTask.setCurrentControl(null);
        ((GridForm)getTask.getForm()).moveInRow(null, 'B');
      }
    } else {
      // ask the user before saving a modified record
      if (doSave && (currRec.isModified() || getTask.getCurrentControl() != null && getTask.getCurrentControl().isModified())
          && getTask.checkProp(205, false)
          && !ActionHelper.getInstance().confirm((GridForm)getTask.getForm(), ErrorCodes.CONFIRM_UPDATE)) {
        getTask.setInRecordUpdate(false);
        return;
      }

      RecordMode tmpEditMode = currRec.getMode();

      // In mode 'P' a save that needs a cancel first sends a cancel select command and cancels the
      // task in its data; the record is then saved.
      if (doSave && getTask.isInMode('P') && myEvent.isCancelNeeded()) {
        sendCommand(getTask, getTask.getCommandHolder().getCommandsTable(), SelectCommand.Mode.CANCEL);
        getTask.getMgData().cancelTask(getTask);
      }
      finishRecordUpdate(myEvent, getTask, form, currRec, tmpEditMode);
    }

    // A background event exits the task through its control once done.
    if (myEvent.isBackgroundEvent())
      handleInternalEventWithControl(ctlWithEvent, InternalEvents.EXIT_TASK);

    getTask.setInRecordUpdate(false);
  }

  /**
   * finish the actual update of the record
   * @param myEvent
   * @param getTask
   * @param form
   * @param currRec
   * @param tmpEditMode
   */
  private static void finishRecordUpdate(Event2 myEvent, Task getTask, GridForm form, Record currRec, RecordMode tmpEditMode) {
    // A new record that was being inserted keeps INSERT mode; the current control's value reaches
    // its field before the form saves the record.
    if (currRec.isNewRecord() && tmpEditMode == RecordMode.INSERT)
      currRec.setMode(tmpEditMode);

    if (form != null) {
      if (getTask.getCurrentControl() != null) {
        getTask.getCurrentControl().updateField();
      }

      form.saveRecord(true, myEvent.isBackgroundEvent());
    }
  }

  /**
   * deletes the current record of the task
   * @param myEvent
   * @param getTask
   * @param dataView
   * @param currRec
   * @param sendDelete
   * @return true if the deletion was cancelled
   */
  private boolean deleteRecord(Event2 myEvent, Task getTask, DataView dataView, Record currRec, boolean sendDelete) {
    // Runs only with property 203, checked with default true, and returns true when the delete was
    // cancelled. The current control's suffix runs first; an abort leaves nothing changed.
    if (getTask.checkProp(203, true)) {
      FormControl ctrl = (FormControl)getTask.getCurrentControl();
      if (ctrl != null)
        handleInternalEventWithControl(ctrl, 1006);
      if (!wasCancelled()) {
        // remember the current EditMode
        RecordMode currEditMode = currRec.getMode();
        // The record is marked deleted; one that was being inserted is not sent to the server.
        currRec.resetUpdateFlags();
        currRec.setMode(RecordMode.DELETE);
        if (currEditMode == RecordMode.INSERT) {
          currRec.setSendToServer(false);
        }

        // A modified record, or a task with property 206, first runs the record suffix in mode
        // 'M'; an abort restores the backup and mode and runs the record prefix with the stop flag
        // cleared, then sets it.
        if (currRec.isModified() || getTask.checkProp(206, false)) {
          getTask.setMode('M');
          handleInternalEvent(getTask, 1004);
          if (aborted) {
            if (!currRec.isSaved()) {
              dataView.backupCurrentRecord();
              currRec.setSendToServer(true);
            }

            // return back to original mode - deletion is cancelled
            currRec.resetUpdateFlags();
            currRec.setMode(currEditMode);

            setStopExecution(false);
            handleInternalEvent(getTask, 1003);
            setStopExecution(true);

            return true;
          }
        }
        // The delete proper: mode 'D' and, unless sendDelete, a confirmation; refusing puts the
        // record and mode back and re-enters the control.
        currRec.setInDeleteProcess(true);
        getTask.setMode('D');

        if (!sendDelete && !ActionHelper.getInstance().confirm((GridForm)getTask.getForm(), ErrorCodes.CONFIRM_DELETE)) {
          // return back to original mode - deletion is cancelled
          currRec.resetUpdateFlags();
          currRec.setMode(currEditMode);
          getTask.setMode('M');
          if (ctrl != null)
            handleInternalEventWithControl(ctrl, 1005);
          return true;
        }

        // The suffix runs again for the delete; an abort puts the record back and re-enters it as
        // above.
        handleInternalEvent(getTask, 1004);

        currRec.setInDeleteProcess(false);

        if (aborted) {
          if (!currRec.isSaved()) {
            dataView.backupCurrentRecord();
            currRec.setSendToServer(true);
          }
          // return back to original mode - deletion is cancelled
          currRec.resetUpdateFlags();
          currRec.setMode(currEditMode);

          setStopExecution(false);
          getTask.setMode('M');
          handleInternalEvent(getTask, 1003);
          setStopExecution(true);

          return true;
        }

        // An inserted record goes back to INSERT mode before the update.
        if (currEditMode == RecordMode.INSERT) {
          currRec.resetUpdateFlags();
          currRec.setMode(currEditMode);
        }
        Record currentRecord = dataView.getCurrRec();
        // The deleted record is made current only for updateTask and updateTaskRecord (which drops
        // it from the view); finally always restores the prior current record, even if they throw.
        try {
          // work on the deleted record while it is not the current one
          if (currRec != currentRecord) {
            dataView.setCurrRec(currRec.getId(), false);
          }

          if (!getTask.isAborting()) {
            updateTask(getTask, false);
            updateTaskRecord(getTask, false);
          }
        } finally {
          if (currRec != currentRecord) {
            dataView.setCurrRec(currentRecord.getId(), false);
            if (dataView.getSize() == 1)
              getTask.setMode('C');
          }

          if (sendDelete)
            getTask.setMode('D');
        }
      }
    }
    return false;
  }

  private void exitTreeRename(Task task, FormControl control) {
    // Leaves rename mode: the control takes its screen text, stops editing and, when it is the
    // task's current control, gets the focus.
    if (control != null && control.isInRename()) {
      Logger.getInstance().writeDevToLog("MG_ACT_TREE_RENAME_RT_EXIT");
      control.setText(ClientManager.getCtrlValue(control), true);
      control.setEditing(false);
      if (control == task.getCurrentControl()) {
        ClientManager.setFocus(control, 0);
      }
      control.setRenameMode(false);
    }
  }

  private void executeIncrementalLocate(Task task) {
    GridForm form = (GridForm) task.getForm();
    DataView dataView = (DataView) task.getDataView();
    task.getClient();
    // One locate at a time: the context flag blocks nested locates, and an empty buffer does
    // nothing. The record suffix runs first; an aborting task ends the locate.
    FormControl locateControl = task.incrementalLocate.control;
    // The context flag blocks nested locates; an empty buffer does nothing. On the aborting return
    // below the flag is cleared as well.
    if (!ClientContext.getInstance().isInIncrementalLocate() && task.incrementalLocate.buffer.length() != 0) {
      ClientContext.getInstance().setInIncrementalLocate(true);
      handleInternalEvent(task, 1004);
      if (task.isAborting()) {
        ClientContext.getInstance().setInIncrementalLocate(false);
        return;
      }
      // The server locates with the buffered text, the view is invalidated and shows from its
      // first record, the locate is no longer pending, and the record prefix runs.
      if (!wasCancelled()) {
        LocateEventCommand locateCommand = CommandFactory.createLocateCommand(task.getTaskId(), locateControl.getId(),
            task.incrementalLocate.buffer.toString(), task.incrementalLocate.getLocateMode(), locateControl.getField().getId());
        task.getLocalData().invalidate();
        task.getCommands().add(locateCommand);
        ClientManager.getClientForTask(task).execute(ClientBase.TaskCommandMode.TASKS_AND_COMMANDS);
        dataView.setTopRecIdx(0);
        form.setSelectedLine(form.recordIndexToDisplayLine(dataView.getTopRecIdx()));
        if (!form.isScreenMode() && form.hasTable()) {
          GuiCommands.addCommand(GuiEnums.UiCommand.UPDATE_TMP_EDITOR_INDEX, form.getGuiObject());
        }
        task.incrementalLocate.setPending(false);
        task.incrementalLocate.setInProgress(false);
        handleInternalEvent(task, 1003);
        if (locateControl.hasPicture()) {
          // The typed text stays for the next character, and the locate control, left by the
          // record suffix, is entered again so that character is located too.
          handleInternalEventWithControl(locateControl, 1005);
          Picture picture = locateControl.getPicture();
          // The caret goes after the typed text. It counts data characters only; each mask
          // position met moves it one further. Example: 2 with mask characters at 0 and 3 gives
          // position 4.
          int position = task.incrementalLocate.getOffset() + task.incrementalLocate.buffer.length();
          // skip the mask characters of the picture
          for (int i = 0; i < position; i++) {
            // The bound grows as mask positions are met. Example: 2 typed with a mask character
            // only at index 1 raises the bound to 3, and the caret lands at 3.
            if (picture.isMaskChar(i)) {
              position++;
            }
          }
          ClientManager.setSelection(locateControl, position, position, position);
        } else if (!form.moveInRow(locateControl, 'N')) {
          handleClose(task);
        }
      }
      ClientContext.getInstance().setInIncrementalLocate(false);
    }
  }

  private void appendLocateChar(Event2 event) {
    Task task = event.getTask();
    // A character input (code 1) is checked against the picture at its position and, if valid,
    // appended; any other code clears the locate.
    if (event.getCode() == 1) {
      // a character typed on another control starts a new locate
      if (task.incrementalLocate.control != event.getControl()) {
        task.incrementalLocate.reset();
      }
      task.incrementalLocate.control = event.getControl();
      Picture picture = event.getControl().getPicture();
      int position = task.incrementalLocate.getOffset() + task.incrementalLocate.buffer.length();
      if (position < picture.getMaxLength()) {
        char validChar = picture.validateChar(event.getKeyText().charAt(0), position);
        if (validChar != '\0') {
          task.incrementalLocate.buffer.append(validChar);
          // the text typed is located at once (event 2019)
          handleInternalEvent(task, 2019);
        }
      }
    } else {
      task.incrementalLocate.clear();
    }
  }

  private void processViewRefresh(Event2 event) {
    Task task = event.getTask();
    GridForm form = (GridForm) task.getForm();
    DataView dataView = (DataView) task.getDataView();
    int code = event.getCode();
    // 294 becomes 295 on a form that refreshes its whole view. A 295 in mode 'C' without property
    // 201 only exits the task.
    if (form.refreshesWholeView() && code == 294) {
      code = 295;
    }
    if (code == 295 && task.getMode() == 'C' && !task.checkProp(201, true)) {
      handleInternalEvent(task, InternalEvents.EXIT_TASK);
    } else {
      // Otherwise the record suffix runs, and unless cancelled, stopped or aborting a refresh
      // command goes to the server.
      task.setOriginTask(ClientContext.getInstance().getCurrentTask());
      if (!wasCancelled()) {
        handleInternalEvent(task, 1004);
      }
      if (!wasCancelled() && !task.isStopped() && !task.isAborting()) {
        EventCommand command;
        if (code != 294) {
          if (code == 295 && event.isGuiTriggered() && task.getForm().getGuiObject() != null) {
            GuiCommands.addCommand(GuiEnums.UiCommand.SWIPE_REFRESH_START, task.getForm().getGuiObject());
          }
          // Codes other than 294 send an event command with the view position and, when the
          // current record is kept in table mode, the rows of a page, or a command with the
          // event's parameters; 294 refreshes only the current record by its id, 0 without a form.
          if (!event.isRefreshWithParams()) {
            int rows = event.keepCurrentRecord() && task.isTableMode() ? form.getRowsInPage() : 0;
            command = CommandFactory.createEventCommand(task.getTaskId(), code, (int) dataView.getDvPos(), rows);
          } else {
            int rows = task.isTableMode() ? form.getRowsInPage() : 0;
            command = CommandFactory.createEventCommandWithParams(task.getTaskId(), code, rows, event.getParams(), (int) dataView.getDvPos());
          }
        } else {
          int recordId = task.getForm() == null ? 0
              : task.getForm().isScreenMode() ? task.getLocalData().getCurrentRecord().getId()
              : ((Record) task.getLocalData().getRecByIdx(task.getLocalData().getCurrRecIdx())).getId();
          command = CommandFactory.createRecordRefreshCommand(task.getTaskId(), recordId, (int) dataView.getDvPos());
        }
        // All codes but 294 invalidate the local data first.
        if (code != 294) {
          task.getLocalData().invalidate();
        }
        task.getCommands().add(command);
        ClientManager.getClientForTask(task).execute(ClientBase.TaskCommandMode.TASKS_AND_COMMANDS);
        // After the server: 295 outside screen mode returns to the top record. 293 on a writable
        // task not in 'E' turns 'C' into 'M' with the record marked modified; 293 and 294 set a
        // pending refresh.
        if (!wasCancelled() && !task.isStopped() && !task.isAborting()) {
          if (code == 295 && !form.isScreenMode()) {
            dataView.setTopRecIdx(0);
            if (form.hasTable()) {
              form.setSelectedLine(form.recordIndexToDisplayLine(dataView.getTopRecIdx()));
            }
          }
          if (code == 293 && task.getMode() != 'E' && !task.isReadOnly()) {
            if (task.getMode() == 'C') {
              task.setMode('M');
              task.getLocalData().getCurrentRecord().markModified();
            }
            dataView.setRefreshPending(true);
          } else if (code == 294 && task.getMode() != 'E' && !task.isReadOnly()) {
            dataView.setRefreshPending(true);
          }
          // The record prefix runs; then a descendant of the current task leaves its record again,
          // and any other task moves with 68.
          handleInternalEvent(task, 1003);
          if (!wasCancelled() && !task.isInExit()) {
            if (task != ClientContext.getInstance().getCurrentTask() && task.isDescendantOf(ClientContext.getInstance().getCurrentTask())) {
              handleInternalEvent(task, 1004);
            } else {
              handleInternalEvent(task, 68);
            }
          }
        }
        // A GUI-triggered 295 is paired: swipe-refresh start before the command, view-refresh done
        // after.
        if (code == 295 && event.isGuiTriggered() && task.getForm().getGuiObject() != null) {
          GuiCommands.addCommand(GuiEnums.UiCommand.VIEW_REFRESH_DONE, task.getForm().getGuiObject());
        }
      }
    }
  }

  private void handleRollback(Task task, CommandsTable commands, RollbackEventCommand.RollbackType type) {
    // The record suffix runs; unless cancelled, the server rolls back, an open transaction ('T')
    // re-enters the record, and the task marks the rollback and closes its transaction state.
    task.resetRecordState();
    task.setOriginTask(ClientContext.getInstance().getCurrentTask());
    if (!wasCancelled()) {
      handleInternalEvent(task, 1004);
    }
    if (!wasCancelled()) {
      EventCommand command = new RollbackEventCommand(task.getTaskTag(), type);
      task.getCommands().add(command);
      ClientManager.getClientForTask(task).execute(ClientBase.TaskCommandMode.TASKS_AND_COMMANDS);
      if (transStateOf(task) == 'T') {
        handleInternalEvent(task, 1003);
      }
      task.setRollbackPending(true);
      task.rollbackTransaction();
      task.setTransactionState('C');
    }
  }

  private void expandTreeNode(Task task, boolean expand, int nodeId) {
    ItemTree tree = task.getForm().getTree();
    // Children are asked for only once per node: the retrieved mark is set before the request, so
    // a second expand does not ask again.
    if (tree != null) {
      if (expand && !tree.isChildrenRetrieved(nodeId)) {
        // the children are not on the client yet - ask the server for them
        tree.setChildrenRetrieved(nodeId, true);
        tree.startFetching(nodeId);
        tree.showWaitNode(nodeId);
        Tree clientTree = (Tree) tree;
        String parentPath = clientTree.getPath(nodeId);
        String parentValue = clientTree.getValue(nodeId);
        String parentKey = clientTree.getKey(nodeId);
        ExpandCommand command = CommandFactory.createExpandCommand(task.getTaskId(), parentPath, parentValue, parentKey);
        task.getCommands().add(command);
        clientTree.setWaitingForChildren(nodeId);
        ClientManager.getClientForTask(task).execute(ClientBase.TaskCommandMode.TASKS_AND_COMMANDS);
      }
      // the node shows the children that it has, the ones the server just sent too
      if (expand && tree.hasChildren(nodeId) || !expand) {
        tree.setExpanded(nodeId, expand, true);
        tree.refresh();
      }
    }
  }

  private void processIntEvent(Event2 event, boolean isPostEvent, boolean invalidateLine) {
    // Post-handling of an event; commonHandlerAfter calls it for 1005 and 1006 with isPostEvent
    // true, and handleEventAction for 2004. Once aborted, only 1004 and 1006 are handled.
    Task task = event.getTask();

    if (aborted && event.getCode() != 1004 && event.getCode() != 1006)
      return;

    if (event.getType() == 'I') {
      DataView dv = (DataView) task.getDataView();
      Record rec = dv.getCurrRec();

      FormControl control = event.getControl();
      switch (event.getCode()) {
        // 409 redraws the control's line, invalidating it first when asked.
        case 409:
          if (invalidateLine)
            ClientManager.invalidateLine(control, event.getLine());
          ClientManager.refreshLine(control, event.getLine());
          break;
        case 1001:
          task.setLevel('T');
          break;
        case 1002:
          task.setLevel(' ');
          break;
        // 1003, as a post event, closes an open transaction and resets the record state.
        case 1003:
          if (isPostEvent) {
            if (task.isTransactionOpen()) {
              task.closeTransaction();
            }
            task.setLastEvent(1003);
            task.resetRecordState();
          }
          break;

        case 1004:
          task.setExitRequested(false);

          // A pending skip-exit request swallows one 1004.
          if (task.isSkipExit()) {
            task.setSkipExit(false);
            return;
          }

          task.setInRecordExit(false);

          // An aborted 1004 clears the update flags of a deleted record and, unless the
          // transaction is closed ('C'), returns the focus with the control prefix of the current
          // window or current control, with the stop flag cleared meanwhile and set again after.
          if (aborted) {
            if (rec.getMode() == RecordMode.DELETE)
              rec.resetUpdateFlags();

            if (transStateOf(task) != 'C') {
              FormControl ctrl = (FormControl) currentWindow();
              if (ctrl == null)
                ctrl = (FormControl) task.getCurrentControl();
              setStopExecution(false);
              setCurrentWindow(null);
              // bring the focus back to the control
              if (ctrl != null) {
                task.setLevel('R');
                handleInternalEventWithControl(ctrl, 1005);
              }
              setStopExecution(true);
            }
            return;
          }

          // A new line refreshes the rows once.
          if (rec != null) {
            boolean isRecordChanged = rec.isModified();

            if (!aborted && rec.isNewLine()) {
              ((GridForm) task.getForm()).refreshRows();
              rec.setNewLine(false);
            }

            // check if record was deleted
            boolean isRecDeleted = rec.getMode() == RecordMode.DELETE;
            boolean shouldPrefixRecord = task.checkProp(206, false);

            // A deleted record in a 'D' task, or an unsaved record that changed or must close, is
            // marked for update and backed up; && binds tighter than ||. An existing changed
            // record in edit mode of a non-local task is synced and a message is shown.
            if (isRecDeleted && task.getMode() == 'D' || !isRecDeleted && !rec.isUpdated() && (isRecordChanged || shouldPrefixRecord)) {
              rec.setMode(RecordMode.UPDATE);

              dv.backupCurrentRecord();
              dv.setChanged(true);
              if (isRecordChanged && task.getMode() == 'E' && rec.isExisting()
                  && !ClientContext.getInstance().getEnvironment().isLocalTask(task.getTaskTag())) {
                dv.syncRecord(true, false);
                ClientManager.writeMessage(task, ErrorCodes.UPDATE_EXISTING_RECORD, false);
                ((GridForm) task.getForm()).refresh('C');
              }
            }

            // Unless the flow stopped or the task is gone, a deleted record outside mode 'D'
            // redraws the form, otherwise a tree rename is ended.
            if (!isExecutionStopped(task) && (!task.isAborting()
                || MGDataManager.getInstance().getTaskById(task.getTaskId()) != null)) {
              if (isRecDeleted && task.getMode() != 'D') {
                task.getForm().refreshDisplay();
              } else {
                exitTreeRename(task, event.getSourceControl());
              }
            }

            // Rules with trigger "A" are evaluated unless the task is in state 'P' or aborting,
            // and not for a deleted record outside mode 'D'.
            if (!task.checkState('P') && !task.isAborting() && (rec.getMode() == RecordMode.DELETE
                && task.getMode() == 'D' || rec.getMode() != RecordMode.DELETE)
                && task.hasTrigger("A")) {
              task.evaluateRules(true, false, false);
            }
          }
          break;
        case 1005:
          if (isPostEvent) {
            // 1005: a control that is not on the focused form and not current, or neither
            // focusable nor parkable, is only recorded as focused and its line checked; otherwise
            // it takes focus, value and display.
            if (!control.isOnForm(ClientContext.getInstance().getFocusedForm()) && control != ActionHelper.getCurrentControl()
                || !control.isFocusable() && !control.isParkable()) {
              task.setFocusedControl(control);
              task.setFocusSet(false);
              checkNode(control, true);
              break;
            }
            control.setInFocus(true);

            if (control.isBoundToField())
              ((Field) control.getField()).restoreValue();

            task.setFocusedControl(control);
            task.setLastParkedControl(control);
            ClientManager.setLastFocused(null);
            control.updateValue(control, control.getDisplayValue(false), true);
            setCurrentWindow(null);
            ClientManager.refreshControl(control);
            ClientContext.getInstance().setFocusedControl(control);
            task.setFocusSet(false);
            task.setFlowMode(RowNavigation.FlowMode.NONE);
            ClientManager.invokeControlFocus(control);
          }
          break;

        // 1006 when not aborted leaves edit and disables the actions of the control being left.
        case 1006:
          if (!wasCancelled()) {
            control.setChanged(false);
            if (control.isEditControl() || control.isComboControl() || control.isRichEdit()) {
              FormControl lastControl = currentControl2;
              if (lastControl == null || !lastControl.isInFocus())
                control.setRestoreValue(true);
            }

            control.setEditing(false);

            // disable the actions of the control that is left
            if (control.getType() == GuiEnums.ControlType.CTRL_TYPE_BUTTON)
              task.getActionManager().enable(18, false);

            if (task.hasHelp() || control.hasHelp())
              task.getActionManager().enable(34, false);

            task.getActionManager().enable(77, false);
            task.getActionManager().enable(209, false);

            if (control.isRichEdit()) {
              task.getActionManager().enable(461, false);
            }

            if (control.isInRename()) {
              task.setStatusFlag(4096, false);
              task.getActionManager().enable(382, false);
            }
          }

          // As a post event, an aborted 1006 keeps the control in focus; otherwise the control
          // loses focus, text and tree fields restore their values, and the task returns to record
          // level.
          if (isPostEvent) {
            if (wasCancelled()) {
              control.setInFocus(true);
              return;
            }
            control.setInFocus(false);

            currentControl2 = null;
            Field currDataviewField = (Field) control.getField();
            if (currDataviewField != null && (control.getType() == GuiEnums.ControlType.CTRL_TYPE_TEXT
                || control.getType() == GuiEnums.ControlType.CTRL_TYPE_TREE))
              currDataviewField.restoreValue();

            ActionHelper.getInstance().resetControl(control);
            task.setLevel('R');

            control.setValidated(false);
            // the control that is left is validated and focused anew when it is entered again; a
            // table's control, whose focus on its row leaves and enters it again, keeps its lock
            if (!control.isRepeatable())
              control.setValidateControl(true);

            if (task.hasTrigger("I"))
              task.evaluateRules(true, false, false);
          }
          break;
        // 1017 moves the view to the next row or page; 1018 deletes the current record without
        // asking, or handles an empty view.
        case 1017:
        {
          GridForm gridForm = (GridForm) task.getForm();
          if (!task.isClosed() && gridForm != null) {
            gridForm.moveInView(gridForm.isRowMode() ? 'R' : 'P', 'N');
            if (task.needsRefresh())
              task.evaluateRules(true, false, false);
          }
          break;
        }
        case 1018:
          if (task.getLocalData().isEmptyDataView()) {
            task.handleEmptyDataView();
          } else {
            deleteRecord(event, task, dv, rec, true);
          }

          if (task.needsRefresh())
            task.evaluateRules(true, false, false);
          break;
        default:
          break;
      }
    }

  }

  public final void raiseInternalEvent(Task task, int event) {
    // Codes 13 and 14 raise isInCancel while the event runs; the event has no handler set and runs
    // now.
    boolean isCancel = false;
    if (event == 14 || event == 13)
      isCancel = true;

    Event2 newEvent = new Event2(task);
    newEvent.setCode(event);

    if (isCancel)
      isInCancel = true;

    try {
      newEvent.initialize();
      newEvent.setControl((FormControl)task.getCurrentControl());
      newEvent.setHandler(null);

      processRequest(newEvent, false);
    } finally {
      if (isCancel)
        isInCancel = false;
    }

  }

  public final void dispatchEvent(Task rt, int eventTypeAndCtrl, CancelMode action) {

    // get the task's & control's record
    FormControl recCtrl = rt.getRecordControl();

    // check if the event is enabled for the task
    if (eventTypeAndCtrl < 586 &&
        rt != null &&
        action != CancelMode.CANCEL_IS_QUIT &&
        false == rt.getEventMask().isEnabled(eventTypeAndCtrl))
      return;

    if (recCtrl != null)
      dispatchNode(recCtrl, eventTypeAndCtrl, action);
    else if (eventTypeAndCtrl == 393)
      dispatchEvent(rt, 33, CancelMode.CANCEL_IS_QUIT);
    else {
      // prepare the event for the task
      Event2 rtEvt = new Event2(rt);
      rtEvt.setEventType(eventTypeAndCtrl);
      rtEvt.setCancelMode(action);
      if (InputEvents.processAsRequest(eventTypeAndCtrl))
        processRequest(rtEvt, false);
      else
        processCommand(rtEvt);
    }
  }

  /*  ****************************************************************************
  @Description Dispatch the event of the given control
  @param recCtrl - current control
  @param eventTypeAndCtrl - the event to dispatch
  @param action - the cancel mode of the event
  ******************************************************************************** */
  public final void dispatchNode(FormControl recCtrl, int eventTypeAndCtrl, CancelMode action) {
    // 393 becomes 33 with quit; 295 is created disabled. InputEvents decides whether the event
    // goes through processRequest, with handlers, or straight to processCommand.
    if (eventTypeAndCtrl == 393)
      dispatchNode(recCtrl, 33, CancelMode.CANCEL_IS_QUIT);
    else {
      Event2 rtEvt = new Event2(recCtrl);
      rtEvt.setEventType(eventTypeAndCtrl);
      rtEvt.setCancelMode(action);
      if (eventTypeAndCtrl == 295) {
        rtEvt.setEnabled(false);
      }

      if (InputEvents.processAsRequest(eventTypeAndCtrl))
        processRequest(rtEvt, false);
      else
        processCommand(rtEvt);
    }
  }

  public final Field getContext() {
    return context;
  }

  protected final FormControl getCurrentControl() {
    return currentControl;
  }

  /*  **************************************************************************
    @Description Return the current task
    @return Returns the current task
  ******************************************************************************** */
  public final Task getCurrentTask() {
    // The task of the context field, null when no event sets one.
    if (context == null)
      return null;
    return (Task) (context.getTask());
  }

  /**
   * true empties the queue and aborts; false clears the abort and keeps the queue.
   */
  public final void setQueueingOn(boolean bQueued) {
    setQueueing(bQueued, true);
  }

  /**
   * With bQueued and no flush only events marked preserved stay, unmarked. Example: [A preserved,
   * B, C preserved] becomes [A, C]. The aborted flag is then set to bQueued, so this setter also
   * starts and ends an abort.
   */
  public final void setQueueing(boolean bQueued, boolean bFlush) {
    if (bQueued) {
      if (bFlush) {
        commandQueue.clear();

      } else {
        ArrayList<Event2> keptEvents = new ArrayList();
        while (!commandQueue.isEmpty()) {
          Event2 rtEvt = (Event2) commandQueue.take();
          // keep only the events that survive the flush of the queue
          if (rtEvt.isPreserved()) {
            rtEvt.clearPreserved();
            keptEvents.add(rtEvt);
          }

        } // while (!commandQueue.isEmpty())

        // re-insert the kept events
        for (int i = 0; i < keptEvents.size(); i++) {
          commandQueue.put(keptEvents.get(i));
        }
      }
    }
    aborted = bQueued;
  }

  /**
   * Writes the focused-control field shared with setFocusedControl and setCurrentWindow, which
   * overwrite it unconditionally.
   */
  public final void setPendingNode(FormControl field) {
    // the first call will set the field, the second won't,
    // until it is reset by a call with null
    if (focusedControl == null ||
        field == null)
      focusedControl = field;
  }

  /**
   * Finishes the record update: mode 'M' and row flags. An open task with a current record not
   * being deleted, when not on every record, re-enters the record and refreshes or re-enters its
   * record control; with no current record a task not opening exits. A closing task is closed and
   * then re-enters.
   */
  private void finishItem(Task task, boolean bIsOnEveryRecord) {
    DataView dataView = (DataView) task.getDataView();

    // perform the proper local updates
    task.setMode('M');

    // update flags for the row in the table-based form
    ((GridForm) task.getForm()).updateFlags();

    if (!task.isClosing()) {
      if (dataView.getCurrentIndex() >= 0) {
        if (dataView.getCurrentRow().getMode() != RecordMode.DELETE &&
            !bIsOnEveryRecord) {
          FormControl dataFormCtrl = task.getRecordControl();

          sendAction((TaskInfo) task, 1003);
          if (!wasCancelled()) {
            if (dataFormCtrl == null) {
              task.setRefresh(true);
            }
            else {
              applyControlAction((ControlBase) dataFormCtrl, 1005);
            }
          }
        }
      }
      else if (!task.isOpening()) {
        sendAction(task, InternalEvents.EXIT_TASK);
      }
    }
    else {
      handleClose((TaskInfo) task);
      sendAction((TaskInfo) task, 1003);
    }
  }

  /*  ****************************************************************************
    @Description Parse the text within the provided control
     and add an update of the task's record with the parsed value.

       @return Returns whether the control was handled.
     ****************************************************************************
   */
  protected final boolean processNode(FormControl ctrl, boolean forceProcess) {
    // Only a control with a value that was modified is handled. Forced: an index value of 'P'
    // raises 34 and notifies the control. Otherwise the screen text is committed and sent to the
    // server as an ExecOper command, an index of 'A' steps on with 63, and true is returned; a
    // refused text sets queueing on, which aborts.
    Task task = (Task) ctrl.getTask();

    // no need to handle if the control wasn't modified...
    if (ctrl.hasValue() &&
        ctrl.isModified(false)) {
      char indexValue = ctrl.getIndexValue();

      if (forceProcess) {
        if (indexValue == 'P') {
          applyControlAction((ControlBase) ctrl, 34);
          ClientManager.notifyControl(ctrl);
          return true;
        }
      }
      else { // 'regular' input
        // get the text from the control
        String txt = ClientManager.getControlText(ctrl);
        if (ctrl.commitText(txt, false)) {
          String value = ctrl.getValueFromText(txt);
          String rawVal = task.getLocalData().getCurrentRecord().toRawValue(ctrl.getField().getName(), value);

          // create new ExecOper command
          ExecOperCommand cmd = CommandFactory.createExecOperCommand(task.getTaskTag(), null,
                                                                     Integer.MIN_VALUE, ctrl.getControlId(), rawVal);
          task.getSession().getCommandsQueue().add(cmd);
          ClientLauncher.getInstance(ctrl.getProperty(58).getValue()).setCommandMode(
                                                                                     ClientBase.TaskCommandMode.TASKS_AND_COMMANDS);

          if (indexValue == 'A') {
            applyControlAction((ControlBase) ctrl, 63);
          }
          return true;
        }
        setQueueingOn(true);
      }
    }

    return false;
  }

  /* *******************************************************************************************
     @Description Process the records between the active control and the new current control
                  when both are on the same row.
      return true in case all records were processed, false otherwise
     ******************************************************************************************/
  private boolean processPendingRecords(Task task, FormControl newCurrentControl) {
    // Finishes the records left between the active control and newCurrentControl. It goes on only
    // when both are on the same row and the target's form has a table, and returns false when a
    // step was cancelled.
    FormControl ctrl = ActionHelper.getActiveControl();
    if (ctrl == null ||
        newCurrentControl.isSameRow(ctrl) == false)
      return true;

    Task rowTask = null;
    task.setEntryNode((ControlBase) null);

    if (!newCurrentControl.getForm().hasTable())
      return true;

    Task flushTask = (Task) (ctrl.getTask());
    GridForm dataForm = (GridForm) flushTask.getForm();

    // set the flags to be none, for not allowing any flush of records to happen
    flushTask.setFlowMode(RowNavigation.FlowMode.NONE);
    // The active control's task takes the calling task's flow, passing through NONE; both are
    // cleared again at the end.
    flushTask.setFlowDirection(RowNavigation.FlowDirection.NONE);

    flushTask.setFlowMode(task.getFlowMode());
    flushTask.setFlowDirection(task.getFlowDirection());

    FormControl lastCtrlToFlush = flushTask.getTopControl();

    ArrayList<ControlBase> controlsToProcessList = new ArrayList<>();
    FormControl lastCollectedCtrl = (FormControl) collectControlsToProcess(controlsToProcessList, ctrl, newCurrentControl);

    boolean bSucceedsProcessEvents;

    // The active task's own row is flushed from after its top control, or from nothing when the
    // target lies before that start, when the top control is not the row middle and the collected
    // controls end on another row.
    if (lastCtrlToFlush != dataForm.findMidRow() &&
        lastCollectedCtrl != null &&
        false == ctrl.isSameRow(lastCollectedCtrl)) {
      FormControl startCtrl = ((GridForm) flushTask.getForm()).getNeighbour(lastCtrlToFlush, RowNavigation.FlowDirection.FORE);
      bSucceedsProcessEvents = flushFromControl(flushTask,
                                                startCtrl != null && dataForm.indexOf(newCurrentControl) < dataForm.indexOf(startCtrl) ? null : startCtrl,
                                                newCurrentControl);
    }
    else {
      bSucceedsProcessEvents = true;
    }

    // process the collected controls from the last one backwards
    for (int i = controlsToProcessList.size() - 1; bSucceedsProcessEvents && i >= 0; i--) {
      // Each collected container, from the last collected back, has its parent tasks finished and
      // its task's row flushed; a cancel stops the loop.
      FormControl myFormCtrl = (FormControl) controlsToProcessList.get(i);
      rowTask = (Task) myFormCtrl.getTask();
      finishRowTask(myFormCtrl, newCurrentControl);
      if (wasCancelled()) {
        bSucceedsProcessEvents = false;
        break;
      }
      bSucceedsProcessEvents = flushFromControl(rowTask, ((GridForm) rowTask.getForm()).getCurrentRowControl(), newCurrentControl);
    }

    // Then the parents between the last task handled and the calling task are finished.
    if (bSucceedsProcessEvents) {
      flushParentTasks(rowTask == null ? flushTask : rowTask, task, newCurrentControl, true);
      if (wasCancelled())
        bSucceedsProcessEvents = false;
    }

    // set back the flags:
    flushTask.setFlowMode(RowNavigation.FlowMode.NONE);
    flushTask.setFlowDirection(RowNavigation.FlowDirection.NONE);

    return bSucceedsProcessEvents;
  }

  private void finishRowTask(FormControl rowCtrl, FormControl targetCtrl) {
    // Finishes the parents between the container's task and the row's task, then runs the row
    // task's record prefix unless cancelled.
    Task rowTask = (Task) rowCtrl.getTask();
    FormControl containerCtrl = (FormControl) rowCtrl.getForm().getContainerControl();
    if (containerCtrl != null) {
      flushParentTasks((Task) containerCtrl.getTask(), rowTask, targetCtrl, true);
      if (wasCancelled())
        return;
    }
    sendAction((TaskInfo) rowTask, 1003);
  }

  /*  ****************************************************************************
    @Description Finish the tasks between the given task and its ancestor, starting from the one
                 closest to the ancestor
  ******************************************************************************** */
  private void flushParentTasks(Task ancestor, Task task, FormControl targetCtrl, boolean prepare) {
    // Collects the tasks from task's parent up to ancestor, excluding it, and runs them from the
    // one nearest ancestor down. Example: task, P1, P2, ancestor gives [P1, P2], run P2 then P1.
    // If ancestor is not on the chain, nothing runs.
    ArrayList list = new ArrayList<>();
    Task parent = task.getParentTask();
    if (parent == ancestor)
      return;
    for (; parent != null && parent != ancestor; parent = parent.getParentTask())
      list.add(parent);

    if (parent != null) {
      int size = list.size();
      boolean succeeded = true;
      // Each runs its record prefix, put at task level first when preparing; a row control before
      // the target moves the focus to the form's first control, and a cancel or failed move stops
      // the loop.
      for (int i = size - 1; i >= 0 && succeeded; i--) {
        Task parentTask = (Task) list.get(i);
        if (prepare)
          prepareTask(parentTask);
        sendAction((TaskInfo) parentTask, 1003);
        if (wasCancelled())
          return;
        if (targetCtrl != null) {
          FormControl rowCtrl = ((GridForm) parentTask.getForm()).getCurrentRowControl();
          if (rowCtrl != null && FormControl.compare(rowCtrl, targetCtrl) < 0)
            succeeded = moveToControl((TaskInfo) parentTask, (ControlBase) null);
        }
      }
    }
  }

  /*  ****************************************************************************
    @Description Flush the records from the given control up to the last control of another
                 record before the stop control
  ******************************************************************************** */
  private boolean flushFromControl(Task task, FormControl startCtrl, FormControl stopCtrl) {
    // Walks forward from startCtrl to stopCtrl or the end, remembering the last control not on
    // startCtrl's row; running off the end uses the form's row middle instead. The range is
    // flushed only when it is in order; otherwise nothing is done and true returned.
    GridForm dataForm = (GridForm) task.getForm();
    if (startCtrl != null && startCtrl.getTask() == task) {
      FormControl lastCtrl = startCtrl;
      FormControl ctrl = startCtrl;
      while (true) {
        ctrl = ctrl.getNext();
        if (ctrl == null || ctrl == stopCtrl)
          break;
        if (!startCtrl.isSameRow(ctrl))
          lastCtrl = ctrl;
      }
      if (ctrl == null || lastCtrl == null)
        lastCtrl = dataForm.findMidRow();
      return startCtrl != null && lastCtrl != null && dataForm.indexOf(startCtrl) <= dataForm.indexOf(lastCtrl)
          ? flushRange(task, null, startCtrl, lastCtrl)
          : true;
    }
    return true;
  }

  /**
   * Picks the first control of a flush range, starting from the row control. With no fromCtrl it
   * is the active control's neighbour in the flow direction, when that control shares the target's
   * row, is on this form and the page is full. Otherwise, not moving forward, it is the control
   * before fromCtrl (none if fromCtrl is the row control); forward, the one after it. A modified
   * start in STEP flow, or a modified pending start otherwise, gives null.
   */
  private FormControl getFlushStart(Task task, FormControl fromCtrl, FormControl targetCtrl) {
    GridForm dataForm = (GridForm) task.getForm();
    FormControl ctrl = dataForm.getCurrentRowControl();
    FormControl neighbour;
    if (fromCtrl == null) {
      FormControl activeCtrl = ActionHelper.getActiveControl();
      if (activeCtrl != null && targetCtrl != null && activeCtrl.isSameRow(targetCtrl) &&
          dataForm.indexOf(activeCtrl) > -1 && dataForm.getDisplayedCount() == task.getForm().getPageSize()) {
        neighbour = dataForm.getNeighbour(activeCtrl, task.getFlowDirection());
      }
      else {
        neighbour = null;
      }
      if (neighbour != null)
        ctrl = neighbour;
    }
    else if (task.getFlowDirection() != RowNavigation.FlowDirection.FORE) {
      if (fromCtrl == ctrl)
        ctrl = null;
      else
        ctrl = fromCtrl.getPrevious();
    }
    else {
      neighbour = fromCtrl.getNext();
      if (neighbour != null)
        ctrl = neighbour;
    }

    if (ctrl != null) {
      if (task.getFlowMode() == RowNavigation.FlowMode.STEP) {
        if (ctrl.isModified(true))
          return null;
      }
      else {
        FormControl pendingCtrl = task.getPendingControl();
        if (pendingCtrl != null && pendingCtrl == ctrl && ctrl.isModified(false))
          return null;
      }
    }
    return ctrl;
  }

  /**
   * Picks the last control of a flush range for the start. In FAST flow, a start at the first
   * control turns the flow FORE. Without pending navigation, in FAST navigation or with no pending
   * control, the end is the target's previous (forward) or next control, dropped when it falls
   * behind the start; otherwise it borders the pending control's row bounds, or is that control
   * when modified.
   */
  private FormControl getFlushEnd(Task task, FormControl startCtrl, FormControl targetCtrl) {
    GridForm dataForm = (GridForm) task.getForm();
    FormControl endCtrl = dataForm.getFirstControl();
    FormControl ctrl = dataForm.getLastControl();
    if (startCtrl == null)
      return null;

    if (task.getFlowMode() == RowNavigation.FlowMode.FAST) {
      ctrl = task.getPendingControl();
      if (startCtrl == endCtrl) {
        task.setFlowDirection(RowNavigation.FlowDirection.NONE);
        task.setFlowDirection(RowNavigation.FlowDirection.FORE);
      }
      // Without pending navigation, in fast navigation (to the first or last row), or with no
      // pending control, the range ends next to the target. A range running against the flow
      // direction yields null.
      if (!task.hasPendingNavigation() || task.getNavigationMode() == RowNavigation.NavigationMode.FAST || ctrl == null) {
        if (task.getFlowDirection() == RowNavigation.FlowDirection.FORE)
          endCtrl = targetCtrl.getPrevious();
        else
          endCtrl = targetCtrl.getNext();
        if (startCtrl != null && endCtrl != null) {
          int order = FormControl.compare(startCtrl, endCtrl);
          if (task.getFlowDirection() == RowNavigation.FlowDirection.FORE ? order > 0 : order < 0)
            endCtrl = null;
        }
      }
      else {
        FormControl rowStart;
        FormControl rowEnd;
        if (!ctrl.isModified(false)) {
          rowStart = dataForm.getRowStart(ctrl);
          rowEnd = dataForm.getRowEnd(ctrl);
          if (rowStart != null && rowStart.isSameRow(ctrl))
            rowStart = null;
        }
        else {
          rowEnd = ctrl;
          rowStart = rowEnd;
        }
        if (task.getFlowDirection() == RowNavigation.FlowDirection.FORE) {
          if (rowStart != null)
            ctrl = rowStart.getPrevious();
        }
        else if (rowEnd != null) {
          ctrl = rowEnd.getNext();
        }
        endCtrl = ctrl;
      }
    }
    else if (task.getFlowDirection() != RowNavigation.FlowDirection.FORE) {
      FormControl rowEnd = dataForm.getRowEnd(startCtrl);
      if (rowEnd != null && !rowEnd.isSameRow(startCtrl))
        endCtrl = rowEnd.getNext();
    }
    else {
      FormControl rowStart = dataForm.getRowStart(startCtrl);
      if (rowStart != null)
        endCtrl = rowStart.getPrevious();
      else
        endCtrl = ctrl;
    }
    return startCtrl == endCtrl && targetCtrl == startCtrl ? null : endCtrl;
  }

  /*  ****************************************************************************
    @Description Update the modified controls from the first control to the last control
                 in the matching direction
    @return true in case the update was not cancelled
  ******************************************************************************** */
  private boolean flushRange(Task task, FormControl stopCtrl, FormControl firstCtrl, FormControl lastCtrl) {
    RowNavigation.FlowDirection direction = RowNavigation.FlowDirection.FORE;
    GridForm dataForm = (GridForm) task.getForm();
    boolean succeeded = true;
    if (firstCtrl != null && lastCtrl != null) {
      RowNavigation.FlowMode savedMode = task.getFlowMode();
      if (firstCtrl == lastCtrl) {
        direction = task.getFlowDirection();
        if (direction == RowNavigation.FlowDirection.NONE)
          direction = RowNavigation.FlowDirection.FORE;
      }
      else if (dataForm.indexOf(firstCtrl) > dataForm.indexOf(lastCtrl)) {
        direction = RowNavigation.FlowDirection.BACK;
      }
      if (task != firstCtrl.getTask())
        firstCtrl = dataForm.getNeighbour(firstCtrl, direction);
      if (task != lastCtrl.getTask())
        lastCtrl = dataForm.getNeighbour(lastCtrl, direction == RowNavigation.FlowDirection.FORE
            ? RowNavigation.FlowDirection.BACK
            : RowNavigation.FlowDirection.FORE);

      if (firstCtrl != null && lastCtrl != null) {
        if (firstCtrl != lastCtrl) {
          if (dataForm.indexOf(firstCtrl) > dataForm.indexOf(lastCtrl)) {
            if (direction == RowNavigation.FlowDirection.FORE)
              return true;
          }
          else if (direction == RowNavigation.FlowDirection.BACK) {
            return true;
          }
        }
        if (firstCtrl != null && lastCtrl != null && dataForm.indexOf(firstCtrl) > dataForm.indexOf(lastCtrl))
          direction = RowNavigation.FlowDirection.BACK;
        if (lastCtrl == null)
          dataForm.resetRange();

        task.setFlowDirection(RowNavigation.FlowDirection.NONE);
        task.setFlowDirection(direction);

        while (succeeded && firstCtrl != null && firstCtrl != lastCtrl) {
          if (firstCtrl.getField() != null && (firstCtrl == null || firstCtrl.getTask() == task)) {
            if (firstCtrl != null && succeeded && firstCtrl.needsUpdate())
              succeeded = updateControl(firstCtrl);
          }
          firstCtrl = dataForm.getNeighbour(firstCtrl, direction);
        }
        if (succeeded && lastCtrl.needsUpdate())
          succeeded = updateControl(lastCtrl);

        FormControl afterCtrl = dataForm.getNeighbour(firstCtrl, direction);
        if (succeeded && stopCtrl != null && lastCtrl != null && afterCtrl != stopCtrl) {
          RowNavigation.FlowDirection savedDirection = task.getFlowDirection();
          boolean hasMore = dataForm.hasMoreRecords();
          FormControl rangeStart;
          FormControl rangeEnd;
          if (task.getFlowMode() == RowNavigation.FlowMode.STEP && direction == RowNavigation.FlowDirection.FORE && hasMore) {
            rangeStart = getFlushStart(task, null, null);
            rangeEnd = getFlushEnd(task, rangeStart, stopCtrl);
          }
          else if (direction == RowNavigation.FlowDirection.FORE) {
            if (lastCtrl.getPrevious() != stopCtrl) {
              rangeStart = lastCtrl.getPrevious();
              rangeEnd = stopCtrl.getNext();
            }
            else {
              rangeEnd = null;
              rangeStart = null;
            }
            direction = RowNavigation.FlowDirection.BACK;
          }
          else {
            if (lastCtrl.getNext() != stopCtrl) {
              rangeStart = lastCtrl.getNext();
              rangeEnd = stopCtrl.getPrevious();
            }
            else {
              rangeEnd = null;
              rangeStart = null;
            }
            direction = RowNavigation.FlowDirection.FORE;
          }
          task.setFlowDirection(RowNavigation.FlowDirection.NONE);
          task.setFlowDirection(direction);
          if (rangeStart != null && rangeEnd != null)
            succeeded = flushRange(task, null, rangeStart, rangeEnd);
          task.setFlowDirection(RowNavigation.FlowDirection.NONE);
          task.setFlowDirection(savedDirection);
        }
        task.setFlowMode(RowNavigation.FlowMode.NONE);
        task.setFlowMode(savedMode);
        return succeeded;
      }
      return true;
    }
    return true;
  }

  private boolean updateControl(FormControl ctrl) {
    applyControlAction((ControlBase) ctrl, 1007);
    return !wasCancelled();
  }

  /*  ****************************************************************************
    @Description Ask the user whether to save the changes of the task, if the task requires it
    @return true in case the update was confirmed
  ******************************************************************************** */
  private boolean confirmUpdate(Task task) {
    if (task == null)
      return false;

    boolean confirmRequired = task.getBooleanProperty(204, false);
    int answer;
    if (confirmRequired && !task.isSilentMode()) {
      int result = ActionHelper.getMessageBox().show((GridForm) task.getForm(), ErrorCodes.CONFIRM_UPDATE, 35);
      if (result != 6) {
        if (result == 7)
          answer = 'N';
        else
          answer = 'C';
      }
      else {
        answer = 'Y';
      }
    }
    else {
      answer = 'Y';
    }

    if (answer != 'C') {
      if (answer != 'N') {
        if (answer != 'Y')
          Logger.getInstance().writeErrorToLog("in ClientManager.Instance.updateConfirmed() illegal confirmation code: " + confirmRequired);
        return true;
      }
      ((GridForm) task.getForm()).refreshRow(false, false);
      ((GridForm) task.getForm()).setMode('C');
      task.setRollback(true);
      return false;
    }

    setQueueingOn(true);
    setPendingNode(ActionHelper.getActiveControl());
    ClientManager.resetControl(ActionHelper.getActiveControl(), -1);
    return false;
  }

  public final void setLayout(Layout layout) {
    this.layout = layout;
  }

  public final void setBusy(boolean busy) {
    this.busy = busy;
  }

  public final Layout getLayout() {
    return layout;
  }

  /*  ****************************************************************************
  @Description Push an event on the events stack
  ******************************************************************************** */
  public final void pushEvent(Event2 command) {
    commandStack.push(command);
  }

  /*  ****************************************************************************
  @Description Remove the last event from the events stack
  @return returns the last event, or null if the stack is empty
  ******************************************************************************** */
  public final Event2 popEvent() {
    if (commandStack.size() == 0) {
      return null;
    }
    return (Event2) commandStack.pop();
  }

  /*  ****************************************************************************
    @Description Get the last event of the events stack without removing it
    @return returns the last event, or null if the stack is empty
    ******************************************************************************** */
  public final Event2 peekEvent() {
    if (commandStack.size() == 0) {
      return null;
    }
    return (Event2) commandStack.peek();
  }

  public final void setFlagN(boolean flag) {
    flagN = flag;
  }

  public final boolean isFlagN() {
    return flagN;
  }

  /*  ***************************************************************************
      @Description Return identification string for analysis
      @param recCtrl - control to identify;
      @return Returns the control identity
   ********************************************************************************/
  protected final String getControlIdentity(FormControl recCtrl) {
    String ctrlIdentity;
    if (recCtrl != null) {
      ctrlIdentity = recCtrl.getName();
      // if the control has no name, use the name of the header control it belongs to
      if (ctrlIdentity == null && recCtrl.getForm().getHeaderControl() != null) {
        FormControl hdrCtrl = (FormControl) recCtrl.getForm().getHeaderControl();
        if (recCtrl.belongsTo(hdrCtrl))
          ctrlIdentity = hdrCtrl.getName();
      }
      // if still no name, use the name of the form
      if (ctrlIdentity == null) {
        GridForm dataForm = (GridForm) recCtrl.getForm();
        if (dataForm != null)
          ctrlIdentity = dataForm.getName();
      }
    }
    else {
      ctrlIdentity = null;
    }
    return ctrlIdentity;
  }

  public final boolean isTransMode() {
    return mode == TransMode.TRANS;
  }

  public final void setTransMode() {
    mode = TransMode.TRANS;
  }

  public final void clearTransMode() {
    mode = TransMode.NONE;
  }

  public final long getCommandCount() {
    return commandQueue.getCount();
  }

  // Translating key to an action.
  // The menus are checked first, then the key map of the task.
  public final int resolveKeyAction(Task currTask, KeyboardItem keyInfo, boolean isGridControl) {
    int action = 0;
    MenuItem2 menuItem = null;
    GridForm currForm;
    Task tmpTask;


    if (keyInfo == null) // if we cannot resolve the key --> return
      return action;

    if (isGridControl && keyInfo.getEventType() != 1) {
      currForm = (GridForm) currTask.getActiveForm();
      if (currForm != null && currForm.getWindowType() != GuiEnums.WindowType.MODAL)
        currForm = (GridForm) currForm.getParentForm();

      tmpTask = currTask;

      if (currForm != null) {
        menuItem = currForm.findMenuItem(keyInfo, GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN);
        tmpTask = currForm.getTask();
      }
      if (menuItem == null) {
        FormControl formNode = ActionHelper.findFormControl(currTask.getFocusInfo().getControlKey());
        if (formNode != null) {
          menuItem = formNode.getMenuItem(keyInfo);
        }
      }

      if (menuItem != null) {
        if (menuItem.getMenuType() == MenuItemType.PROGRAM)
          WindowOpener.openWindow(currTask.getContext(), (ProgramItem) menuItem, (GridForm) tmpTask.getForm(),
              (currForm != null && currForm.isFloating()));
        else if (menuItem.getMenuType() == MenuItemType.OSCOMMAND)
          WindowOpener.openPanel(currTask.getContext(), (ExecuteItem) menuItem, (GridForm) currTask.getForm());
        else if (menuItem.getMenuType() == MenuItemType.SYSTEM_EVENT
            || menuItem.getMenuType() == MenuItemType.USER_EVENT)
          WindowOpener.openDialog((EventItem) menuItem, (GridForm) currTask.getForm(), tmpTask.getEventContext());

        if (!(menuItem instanceof EventItem))
          return 0;
      }
    }

    if (keyInfo.getEventType() == 1) {
      action = 1;
    } else {
      int modifier = currTask.getKeyStates();
      // Walk through the matching list and find the best defined event
      ArrayList<KeyboardItem> keyboardItems = ClientContext.getInstance().getKeyMap()
          .findItems(keyInfo.getKeyCode(), keyInfo.getModifier());
      if (keyboardItems != null) {
        int priority = 0;
        int newPriority;
        for (int tmp = 0; tmp < keyboardItems.size(); tmp++) {
          KeyboardItem temp = keyboardItems.get(tmp);
          int event = temp.getEventType();
          // First check if the event is allowed
          if (currTask.getActionManager().isAllowed(event)) {
            if (modifier == (temp.getStates() | modifier)) {
              newPriority = currTask.getActionManager().getPriority(event);
              if (newPriority > priority) {
                if (event == 14 && keyInfo.getKeyCode() == 27) {
                  GridForm currGridForm = (GridForm) currTask.getForm();
                  // skip this event while a non-dialog form is selecting in its table
                  if (currGridForm != null && !currGridForm.isDialog() && currGridForm.getTable() != null
                        && currGridForm.getTable().isSelecting()) {
                    continue;
                  }
                }
                priority = newPriority;
                action = event;
              }
            }
          }

        }
      }
    }

    if (action == 0) {
      if (isGridControl && menuItem != null && menuItem.getMenuType() == MenuItemType.INTERNAL_EVENT) {
        // if we got here and the menuItem is internal -> open it now
        WindowOpener.openDialog((EventItem) menuItem, (GridForm) currTask.getForm(), currTask.getEventContext());
      } else if (keyInfo.getEventType() != 0) {
        action = keyInfo.getEventType();
      } else if (keyInfo.getKeyCode() == 45 && keyInfo.getModifier() == GuiEnums.KeyModifier.MODIFIER_NONE
          && keyInfo.getStates() == 0) {
        action = 2011;
      }
    }
    return action;
  }

  // Methods for handling the stack of pending updates
  //
  public final ArgumentFrame getCurrentState() {
    return (ArgumentFrame) committedStates.peek();
  }

  // Adds a value to the top frame of the committed states stack.
  public final void setCurrentValue(String taskTag, String argName, int argVal) {

    ArgumentFrame currState = (ArgumentFrame) committedStates.peek();

    currState.add(MGDataManager.getInstance().resolveName(taskTag), argName, argVal);

  }

  public final ArgumentEntry getCurrentRecord() {
    ArgumentFrame currState = (ArgumentFrame) committedStates.peek();

    return currState.nextEntry();
  }

  public final void pushState() {

    parentStack.push(null);
    committedStates.push(new ArgumentFrame());

  }

  public final void popState() {

    parentStack.pop();
    committedStates.pop();

  }

  // update the pending change for the task specified.
  public final void setPendingValue(String taskName, String argName, int argVal) {

    if (parentStack.peek() == null) { // No change has been added to this
      // stack yet, so an empty frame replaces the placeholder.
      parentStack.pop();
      parentStack.push(new ArgumentFrame());
    }
    ArgumentFrame pendingRecords = (ArgumentFrame) parentStack.peek();

    // We have a frame set the value
    pendingRecords.add(taskName, argName, argVal);
  }

  // clear the pending changes of the top frame
  public final void flushPending() {

    if (parentStack.peek() != null)
      ((ArgumentFrame) parentStack.peek()).clear();
  }


  /**
   * Returns the server id of the pending entry that matches the operation, -1 when nothing is
   * pending and 9999 when no entry matches.
   */
  public final int findRowIndex(Operation argumentOperation, boolean isResponse) {
    ArgumentEntry currArg;


    ArgumentFrame tempStack;
    int result = 9999;

    if (parentStack.size() == 0 || parentStack.peek() == null || ((ArgumentFrame) parentStack.peek()).isEmpty()) {
      result = -1;
    } else if (((ArgumentFrame) parentStack.peek()).getDepth() > ((ArgumentFrame) committedStates.peek()).getDepth()) {
      tempStack = new ArgumentFrame(((ArgumentFrame) parentStack.peek()));
      currArg = null;

      // Walk down to the depth of the committed state.
      while (tempStack.getDepth() > ((ArgumentFrame) committedStates.peek()).getDepth())
        currArg = tempStack.nextEntry();
      if (!committedStates.peek().equals(tempStack) || !currArg.getTaskName().equals(argumentOperation.getTaskName())
          || !currArg.getContextId().equals(argumentOperation.getContextId()) || currArg.getServerId() < argumentOperation.getServerId())
        result = 9999;
      else {
        result = currArg.getServerId();
        if (isResponse) {
          if (((ArgumentFrame) parentStack.peek()).getDepth() == ((ArgumentFrame) committedStates.peek()).getDepth() + 1)
            ((ArgumentFrame) parentStack.peek()).dropTopLevel();
        }
      }

    }


    return result;
  }


  // Find the form node which is the target of the event
  private FormControl findNode(Event2 event) {
    FormControl controlMagicEvent = event.getTargetControl();
    if (controlMagicEvent != null) {
      int eventType = event.getEventType();
      boolean noTermKeyFlag;

      switch (eventType) {
        case 0: case 1: case 4: case 5: case 6: case 7: case 9: case 10: case 11:
        case 35: case 43: case 44:
        case 47: case 48: case 49: case 50: case 51: case 52: case 53: case 54:
        case 55: case 56: case 57: case 58: case 59: case 60: case 61:
        case 64: case 65: case 68: case 69:
        case 113: case 121: case 156: case 180: case 189:
        case 239: case 240: case 242: case 245: case 249: case 250: case 286:
        case 301: case 302: case 303: case 304:
        case 410: case 544:
        case 2001: case 2002: case 2003: case 2004: case 2006: case 2009: case 2010:
          noTermKeyFlag = false;
          break;

        default:
          noTermKeyFlag = true;
      }

      GridForm formGrid = (GridForm) controlMagicEvent.getParentGrid();
      FormControl firstFormControl = formGrid.getFirstControl();
      if (formGrid.isDialog())
      {
        if (noTermKeyFlag) {
          formGrid.getHeader().setToggled(false); // reset the header toggle
          if (event.getTargetControl().isNavigationOnly()) {
            controlMagicEvent = firstFormControl;
            event.setTargetControl(controlMagicEvent);
          }
          if (eventType == 14) {
            event.setEventId(0);
            controlMagicEvent = null;
          }
        }
      } else {
        if (event.getTargetControl().isNavigationOnly()) {
          // Assign First field to the Event
          controlMagicEvent = firstFormControl;
          event.setTargetControl(controlMagicEvent);
        }
      }
    }
    return controlMagicEvent;
  }

  public final void setSilent(boolean newValue) {
    suspended = newValue;
  }

  public boolean isSuspended() {
    return suspended;
  }

  public final void setInteractionMode(InteractionMode interactionMode) {
    this.interactionMode = interactionMode;
  }

  private boolean m_isClosing;

  public final void setNonInteractive(boolean newVal, Task newTask) {
    if (newVal) {
      interactionMode = InteractionMode.NON_INTERACTIVE;
      if (newTask.isMainProgram())
        m_isClosing = false;
      else
        m_isClosing = true;
    } else {
      interactionMode = InteractionMode.NONE;
      m_isClosing = true;
    }
  }

  public final InteractionMode getInteractionMode() {
    return interactionMode;
  }

  public final boolean isInteractionNone() {
    return interactionMode == InteractionMode.NONE;
  }

  private void postDerivedEvent(FormControl eventControl, int eventId) {
    // only a writable control gets the derived event
    if (eventControl == null || !eventControl.isWritable())
      return;

    switch (eventId) {
    case 1:
    case 59:
    case 60:
    case 61:
    case 77:
    case 180:
    case 209:
    case 240:
    case 410:
    case 461:
    case 544:
    case 2005:
      break;
    default:
      return;
    }

    Event2 event = new Event2(eventControl);
    event.setEventId(544);
    processRequest(event, false);
  }


  private boolean isEventAllowed(int eventId) {
    boolean eventAllowed = true;

    switch (getInteractionMode()) {
    case NONE: {
      eventAllowed = eventId == 37;
      break;
    }
    case NON_INTERACTIVE: {
      switch (eventId) {
      case 13:
      case 14:
      case 37:
      case 387:
        break;
      default:
        eventAllowed = false;
        break;
      }
      break;
    }
    default:
      break;
    }


    return eventAllowed;
  }

  private void commitChanges(Task task, boolean isParent) {
    DataView dataview = (DataView) task.getDataView();
    Record currRecord = dataview.getCurrRecord();

    boolean doCommit = false;
    boolean hasComputedField = task.getBoolProp(206, false);
    boolean doNotRemoveComputedRecordFromCache = task.getBoolProp(200, false);
    boolean isNewRecord = currRecord.isNewRecord();
    boolean isDeleted = currRecord.isDeleted();

    if (!dataview.hasDeletedAt(currRecord.getDbPosition()))
      //clear appended and changed flags
      currRecord.clearSavedFlags();

    // A parent task is marked with the 'P' flag, which the commit below checks.
    if (isParent)
      task.markFlag('P');

    if (task.isFlagSet('P')) {
      try {
        task.notifyVisibility(true);
        setQueueingOn(false);
        task.setStateValue(1003);
      } finally {
        setQueueingOn(true);
      }
      doCommit = true;
    } else if (task.isAborted()) {
      setQueueingOn(true);
      doCommit = true;
    } else {
      if (isDeleted)
        currRecord.setDirty(true);
      if (!closing)
        task.markFlag('T');
      currRecord.clearMarked();
      currRecord.clearModified();

      if (!isDeleted && !hasComputedField && (!doNotRemoveComputedRecordFromCache || !task.isInTransaction())) {
        if (isNewRecord) {
          dataview.flushChanges();
          currRecord.acceptChanges();
          ((GridForm) task.getForm()).cancelEdit(false, false);
        } else {
          if (!currRecord.isSaved())
            dataview.commitCurrRec(true, true);
          else
            dataview.undoChanges();
          doCommit = true;
        }
      } else {
        dataview.undoChanges();
        doCommit = true;
      }
    }
    if (doCommit) {
      dataview.flushChanges();
    }
  }


  private void processChildWindows(Task task, MGData mgData, boolean isParent) {
    if (task.hasSubtasks()) {
      TaskList chldStck = task.getSubtasks();
      if (chldStck.getTaskCount() > 0) {
        Task childrenTask;
        int i = 0;
        while (i < chldStck.getTaskCount()) {
          childrenTask = chldStck.getTask(i);
          if (childrenTask != null) {
            if (!childrenTask.isAborted()) {
              if (childrenTask.isActive()) {
                processChildWindows(childrenTask, null, isParent);
                i++;
              } else {
                if (mgData != null) {
                  Task focusedTask = mgData.getFocusedTask();
                  if (focusedTask == childrenTask) {
                    childrenTask.setRetainFocus(isParent);
                  }
                }
                sendAction((TaskInfo) childrenTask, InternalEvents.EXIT_TASK);
                childrenTask.setRetainFocus(false);
              }
            } else {
              i++;
            }
          } else {
            i++;
          }
          if (wasCancelled()) {
            break;
          }
        }
      }
    }

  }

  private void clearPendingUpdates() {
    int size = ClientContext.getInstance().getPendingNames().size();
    if (size > 0) {
      ClientContext.getInstance().getPendingNames().clear();
    }
  }

  private static void queueLocalUpdate(Task task) {
    Task owner = task.getOwnerTask();
    DataView dataview = (DataView) owner.getDataView();
    Record record = dataview.getCurrRecord();

    if (record != null) {
      if (record.isDeleted() && !dataview.hasPendingChanges()) {
        record.setMode(RecordOperation.UPDATE);
        dataview.addToDeleted(false);
        dataview.getCurrRecord().setSuppressed(true);
        dataview.setReloadPending(true);

        ControlCommand updateCmd = CommandFactory.createEventCommand(owner.getTaskId(),
            UpdateKind.EXECUTE_LOCAL_UPDATES);

        owner.getCommandQueue().add(updateCmd);
      }
    }
  }


  /**
   * Copies the entries of the top committed frame to the top pending frame, starting with the
   * first entry whose task name is greater than 1,000,000,000.
   */

  public void copyRecordsToPending() {
    ArgumentFrame committedFrame = (ArgumentFrame) committedStates.peek();
    ArgumentFrame m_parentTop = (ArgumentFrame) parentStack.peek();

    // Create an empty ArgumentFrame if m_parentTop is empty
    if (m_parentTop == null) {
      m_parentTop = new ArgumentFrame();
      // Replace the placeholder on the top of the parentStack
      parentStack.pop();
      parentStack.push(m_parentTop);
    }
    // Iterate over a copy of the entries of committedFrame
    Stack hashEntries = (Stack) committedFrame.getEntries().clone();

    long tmpTaskName;
    boolean mainTask = false;
    while (hashEntries.size() > 0) {
      Object obj = hashEntries.pop();
      ArgumentEntry entrFrame = (ArgumentEntry) obj;
      tmpTaskName = Long.parseLong(entrFrame.getTaskName());
      if (!mainTask && tmpTaskName > 1000000000) {
        mainTask = true;
      }
      if (mainTask) {
        m_parentTop.add(entrFrame);
      }
    }
  }

    // set when the running flow is to stop: the operations left and the events that follow are not run
    private boolean stopExecution;

    // control at which the flow was stopped, null when it was not stopped at a control
    private FormControl stopExecutionCtrl;

    // set while the processing of events is stopped, until it is allowed again
    private boolean processingStopped;

    // server execution stack entries read from the server, before they are pushed
    private ArgumentFrame incomingExecStack = new ArgumentFrame();

    public final void addInternalEvent(ControlBase ctrl, int code, Priority priority) {
        postDataEvent(ctrl, code, priority);
    }

    public final void addInternalEvent(ControlBase ctrl, int line, int code, boolean flag) {
        postFlaggedEvent(ctrl, line, code, flag);
    }

    public final void addInternalEvent(ControlBase ctrl, int code) {
        postControlAction(ctrl, code);
    }

    public final void addInternalEvent(AbstractTask task, int code) {
        postEvent(task, code);
    }

    public final void addInternalEventAtLine(ControlBase ctrl, int line, int code) {
        postValueEvent(ctrl, line, code);
    }

    /**
     * Queues the event; it is handled when the events queue is processed.
     */
    public final void addEvent(Event2 event) {
        dispatchRequest(event);
    }

    public final void addToQueue(Event2 event) {
        dispatchRequest(event);
    }

    /**
     * Handles the event now, without queueing it.
     */
    public final void handleEvent(Event2 event) {
        processRequest(event, false);
    }

    public final void handleEvent(Event2 event, boolean checkRange) {
        processRequest(event, checkRange);
    }

    public final void processEvent(Event2 event, boolean checkRange) {
        processRequest(event, checkRange);
    }

    /**
     * Processes the queued events of the current data.
     */
    public final void processEvents() {
        processEvents(MGDataManager.getInstance().getCurrentMGData(), 0);
        runPendingRequests();
    }

    /**
     * Runs the events of newly opened data; see handleMGDataWithTask.
     */
    public final void handleMGData(MGData mgData) {
        handleMGDataWithTask(mgData, null);
    }

    /**
     * Makes the new data current and processes its queued events until it is closed or aborted.
     * With a task, that task's record prefix is raised first.
     */
    public final void handleMGDataWithTask(MGData mgData, Task task) {
        if (mgData == null) {
            return;
        }
        int prevIndex = MGDataManager.getInstance().getCurrentIndex();
        MGDataManager.getInstance().setCurrentIndex(MGDataManager.getInstance().indexOf(mgData));
        if (task != null && !mgData.isAborted()) {
            handleInternalEvent(task, 1003);
        }
        if (!mgData.isAborted()) {
            processEvents(mgData, 0);
        }
        MGData prevData = MGDataManager.getInstance().getMGData(prevIndex);
        if (prevData != null && !prevData.isAborted()) {
            MGDataManager.getInstance().setCurrentIndex(prevIndex);
        }
    }

    /**
     * The event being handled now, or null.
     */
    public final Event2 getLastEvent() {
        return peekEvent();
    }

    public final void pushRtEvent(Event2 event) {
        pushEvent(event);
    }

    /**
     * Enters the handling of the event: it keeps the state the manager was in and becomes the
     * current event. finishEvent ends it.
     */
    private void enterEvent(Event2 event) {
        event.stateInfo.setLastState(getState());
        pushEvent(event);
    }

    private void finishEvent() {
        popEvent();
    }

    public final Task getActiveTask() {
        return getActiveItem();
    }

    public final boolean wasCancelled() {
        return isAborted();
    }

    /**
     * Events are blocked while the manager is suspended or the interaction mode lets none through.
     */
    public final boolean isBlocked() {
        return suspended || isInteractionNone();
    }

    public final FormControl getFocusedControl() {
        return focusedControl;
    }

    public final void setFocusedControl(FormControl control) {
        focusedControl = control;
    }

    public final void setCurrentWindow(ControlBase control) {
        focusedControl = (FormControl) control;
    }

    public final void setStopExecution(boolean stop) {
        stopExecution = stop;
        if (!stop) {
            stopExecutionCtrl = null;
        }
    }

    public final void setStopExecution(boolean stop, FormControl ctrl) {
        setStopExecution(stop);
        stopExecutionCtrl = stop ? ctrl : null;
    }

    /**
     * Sets or clears the stop flag; clearCtrl also forgets the control the flow stopped at.
     */
    public final void stopExecution(boolean stop, boolean clearCtrl) {
        stopExecution = stop;
        if (clearCtrl || !stop) {
            stopExecutionCtrl = null;
        }
    }

    public final boolean getStopExecution() {
        return stopExecution;
    }

    public final boolean isStopExecution() {
        return stopExecution;
    }

    public final boolean isStopRequested() {
        return stopExecution;
    }

    public final FormControl getStopExecutionCtrl() {
        return stopExecutionCtrl;
    }

    /**
     * Whether the flow of the task is stopped: the stop flag is set, or the task is aborting.
     */
    public final boolean isExecutionStopped(Task task) {
        return stopExecution || (task != null && task.isAborting());
    }

    public final void setProcessing(boolean processing) {
        processingFlag = processing;
    }

    /**
     * Whether an operation of the running handler went to the server and its answer is being
     * processed.
     */
    public final boolean isProcessingRemote() {
        return processingFlag;
    }

    /**
     * Stops the processing of events: the queued events are dropped and the flow stops.
     */
    public final void stopProcessing() {
        processingStopped = true;
        setStopExecution(true);
        setQueueing(true, true);
    }

    public final void setProcessingStopped(boolean stopped) {
        processingStopped = stopped;
        // processing goes on: the stop of the flow that stopProcessing set ends with it
        if (!stopped) {
            aborted = false;
            setStopExecution(false);
        }
    }

    public final boolean isProcessingStopped() {
        return processingStopped;
    }

    /**
     * Clears the manager for a new run: the event stack, the stop flags and the aborted flag; with
     * flushQueue the queued events are dropped too.
     */
    public final void reset(boolean flushQueue) {
        commandStack.clear();
        if (flushQueue) {
            commandQueue.clear();
        }
        aborted = false;
        stopExecution = false;
        stopExecutionCtrl = null;
        processingStopped = false;
    }

    /**
     * Handles an internal event of the task now.
     */
    public final void handleInternalEvent(Task task, int code) {
        Event2 event = new Event2(task);
        event.setInternal(code);
        processRequest(event, false);
    }

    /**
     * Handles an internal event of the control now.
     */
    public final void handleInternalEventWithControl(FormControl control, int code) {
        Event2 event = new Event2(control);
        event.setInternal(code);
        processRequest(event, false);
    }

    /**
     * Handles an internal event of the control now; with endEdit the control's edited text is
     * taken into its field first. Returns false when the event was cancelled.
     */
    public final boolean runControlEvent(FormControl control, int code, boolean endEdit) {
        if (endEdit && control.getField() != null && control.isTextControl()) {
            control.setValue(ClientManager.getControlText(control), true);
        }
        handleInternalEventWithControl(control, code);
        return !wasCancelled();
    }

    /**
     * Raises the exit event (code) of the task with the reason of the exit.
     */
    public final void handleExitEvent(Task task, int code, ExitReason reason) {
        Event2 event = new Event2(task);
        event.setInternal(code);
        event.setExitInfo(reason != ExitReason.EXIT_DUE_TO_ERROR, reason == ExitReason.EXIT_DUE_TO_ERROR);
        processRequest(event, false);
    }

    /**
     * Whether a deleted record of the task is part of an open transaction.
     */
    public final boolean checkTransEvent(Task task) {
        if (isTransMode()) {
            return true;
        }
        return task != null && task.getTransaction() != null && task.getTransaction().getTransState(true) == 'T';
    }

    /**
     * The state of the task's transaction: 'T' while it is open, 'C' when it is closed or the task
     * has none.
     */
    private static char transStateOf(Task task) {
        TransactionState transaction = task.getTransactionState();
        return transaction != null ? transaction.getTransState(false) : 'C';
    }

    /**
     * Where the flow resumes for the operation when the server returned an execution stack; see
     * findRowIndex.
     */
    public final int checkOperation(Operation operation, boolean isResponse) {
        return findRowIndex(operation, isResponse);
    }

    public final int findRangeLevel(Operation operation, boolean isResponse) {
        return findRowIndex(operation, isResponse);
    }

    /**
     * Records the operation that runs now (task, handler, server id) on the client's execution
     * stack.
     */
    public final void setOperationInfo(String taskTag, String handlerId, int serverId) {
        setCurrentValue(taskTag, handlerId, serverId);
    }

    /**
     * Keeps an entry of the server's execution stack; pushServerExecStack makes the kept entries
     * the pending stack.
     */
    public final void addServerExecStackEntry(String taskId, String handlerId, int operIdx) {
        incomingExecStack.add(taskId, handlerId, operIdx);
    }

    public final void pushServerExecStack() {
        // the received entries replace the pending frame (or its placeholder) on top
        parentStack.pop();
        parentStack.push(incomingExecStack);
        incomingExecStack = new ArgumentFrame();
    }

    /**
     * The server sends its stack from the top down; this turns the pending stack over.
     */
    public final void reverseServerExecStack() {
        ArgumentFrame pending = (ArgumentFrame) parentStack.peek();
        if (pending == null) {
            return;
        }
        ArgumentFrame reversed = new ArgumentFrame();
        while (!pending.isEmpty()) {
            ArgumentEntry entry = pending.nextEntry();
            reversed.add(entry.getTaskName(), entry.getContextId(), entry.getServerId());
        }
        parentStack.pop();
        parentStack.push(reversed);
    }

    public final ArgumentFrame getExecStack() {
        return getCurrentState();
    }

    /**
     * Marks whether the records of the task are being processed one by one; while they are, the
     * manager runs non-interactive.
     */
    private void setRecordProcessing(boolean inProcess, Task task) {
        currentRecord = inProcess ? task : null;
        if (inProcess) {
            setNonInteractive(true, task);
        }
    }

    /**
     * Whether the handler's event is raised on the record the manager works on.
     */
    private boolean sameRecord(com.torrazo.richclient.events.Event handlerEvent, Event2 event) {
        return handlerEvent != null && currentRecord != null && currentRecord == event.getTask();
    }

    /**
     * Before the handlers of a control prefix, suffix or verification run, the event's control
     * becomes the task's current control.
     */
    private void prepareFlowEvent(Event2 event) {
        FormControl control = event.getControl();
        if (control != null) {
            event.getTask().setCurrentControl((ControlBase) control);
        }
    }

    /**
     * After the handlers ran: the state of the manager follows the record and control events, and
     * the form of the task is refreshed when the handlers let the event go on: all its controls
     * show the values the handlers computed.
     */
    private void commonHandlerAfter(Event2 event, boolean commandPriority, boolean refresh) {
        if (!commandPriority || event.getType() != 'I') {
            return;
        }
        switch (event.getInternalCode()) {
        case 1003:
            state = EventsManager.Event.RECORD_PRE_UPDATE;
            break;
        case 1004:
            state = isAborted() ? EventsManager.Event.RECORD_PRE_UPDATE : EventsManager.Event.RECORD_POST_UPDATE;
            break;
        case 1005:
            state = EventsManager.Event.EDITING;
            processIntEvent(event, true, false);
            break;
        case 1006:
            if (state == EventsManager.Event.EDITING) {
                state = EventsManager.Event.RECORD_PRE_UPDATE;
            }
            processIntEvent(event, true, false);
            break;
        default:
            break;
        }
        Task task = event.getTask();
        if (refresh && task != null && task.getForm() != null && !task.isAborting()) {
            task.getForm().refreshDisplay();
        }
    }

    /**
     * An event no handler stopped gets the client's own handling of it.
     */
    private void handleUnprocessedEvent(Event2 event) {
        processCommand(event);
    }

    /**
     * The handler's parameters become the arguments the handler runs with.
     */
    private void bindArguments(java.util.List<Argument> args, Task task) {
        argumentList = new ArgumentList();
        if (args == null) {
            return;
        }
        for (Argument arg : args) {
            argumentList.addArgument(arg);
        }
    }

    private void handleControlFocus(FormControl control, int mode, boolean raiseOnChange) {
        focusControl(control, mode, raiseOnChange);
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public final void collectControlsBetween(ArrayList<ControlBase> list, ControlBase from, ControlBase to) {
        collectSiblings(list, from, to);
    }

    private ControlBase collectControlsToProcess(ArrayList<ControlBase> list, FormControl from, FormControl to) {
        return collectSiblings(list, from, to);
    }

    private static RuntimeException sneakyRethrow(Throwable thrown) {
        ActionHandler.<RuntimeException>throwUnchecked(thrown);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private boolean canProceed(Task task, FormControl newCurrentControl) {
        return processPendingRecords(task, newCurrentControl);
    }

    private int translateKeyToAction(Task task, KeyboardItem keyInfo, boolean isGridControl) {
        return resolveKeyAction(task, keyInfo, isGridControl);
    }

    private FormControl getEventControl(Event2 event) {
        return findNode(event);
    }

    private boolean isActionAllowed(int action) {
        return isEventAllowed(action);
    }

    private boolean leaveRecord(Task task, Ref<Boolean> commandPosted) {
        return refreshRecord(task, commandPosted);
    }

    private void selectNextRecord(Task task, GridForm grid, boolean runTabPageChangeEvent) {
        postRecordChange(task, grid, runTabPageChangeEvent);
    }

    private void handleZoom(Task task, FormControl control) {
        showTaskList(task, control);
    }

    private boolean executeRecordVerification(Task task) {
        return confirmUpdate(task);
    }

    private boolean executeControlVerification(FormControl control) {
        return processNode(control, false);
    }

    private void updateTask(Task task, boolean isParent) {
        commitChanges(task, isParent);
    }

    private void updateTaskRecord(Task task, boolean onEveryRecord) {
        finishItem(task, onEveryRecord);
    }

    private void handleEditCommand(Event2 event, Task task, GridForm form, FormControl control, Record rec,
            boolean doSave) {
        processRecordChange(event, task, form, control, rec, doSave);
    }

    private boolean handleEditAction(Event2 event, Task task, DataView dataView, Record rec, boolean isPostEvent) {
        return deleteRecord(event, task, dataView, rec, isPostEvent);
    }

    private void handleTableEvent(GridForm form, Event2 event) {
        handleControlEvent(form, event);
    }

    private void handleTaskControlEvent(Task task, FormControl control, Event2 event) {
        handleKeyDown(task, control, event);
    }

    private void handleToggle(Event2 event, boolean expand) {
        expandTreeNode(event.getTask(), expand, event.getDisplayLine());
    }

    private void handleTaskEvent(Task task) {
        executeIncrementalLocate(task);
    }

    private void handleTextEditing(Event2 event) {
        appendLocateChar(event);
    }

    private void handleSelection(Event2 event) {
        processViewRefresh(event);
    }

    private void handleEventAction(Event2 event) {
        processIntEvent(event, false, true);
    }

    private void onEditAction(FormControl control, int action) {
        if (control != null) {
            updateControl(control);
        }
    }

    /**
     * Rolls the edits back: the edit state's commands go with the rollback of the task.
     */
    private void executeRollback(Task task, EditState editState,
            RollbackEventCommand.RollbackType type) {
        CommandsTable commands = task.getCommandHolder().getCommandsTable();
        if (editState != null) {
            editState.flushTo(commands);
            editState.setEditing(false);
        }
        handleRollback(task, commands, type);
    }

    /**
     * Cancels the editing of the task: the edit state is left and the cancel event (14) is raised.
     */
    private void executeCancel(Task task, EditState editState) {
        if (editState != null) {
            editState.setEditing(false);
        }
        raiseInternalEvent(task, InternalEvents.EXIT_TASK);
    }

    /**
     * Runs the selection (zoom) program of the task's current control; returns the internal event
     * code the program gave back, 0 for none.
     */
    private int executeSelect(Task task, String selectArgument, boolean waitResult) {
        FormControl control = task.getLastParkedControl();
        if (control == null) {
            return 0;
        }
        showTaskList(task, control);
        if (!waitResult) {
            return 0;
        }
        String value = task.getResultValue();
        task.setResultValue((String) null);
        if (value == null || value.trim().length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    private void activateTask(TaskInfo task) {
        activateTask((Task) task, null, false);
    }

    /**
     * Makes the task's window the active one; with switchData the given data becomes current
     * first.
     */
    private void activateTask(Task task, MGData mgData, boolean switchData) {
        if (switchData && mgData != null) {
            MGDataManager.getInstance().setCurrentMgData(mgData);
        }
        if (task != null) {
            ClientManager.setFocusOnTask(task, null, -1);
        }
    }

    /**
     * Opens the subform task of the control: it is marked for a refresh and made active.
     */
    private void openSubform(Task parentTask, FormControl subformCtrl) {
        Task subformTask = subformCtrl.getSubformField();
        if (subformTask == null || subformTask.isAborting()) {
            return;
        }
        subformTask.setRefreshNeeded(true);
        activateTask(subformTask, null, false);
    }

    /**
     * Moves the focus to the control, or to the first control of the task's form; false when no
     * control took the focus.
     */
    private boolean moveToControl(TaskInfo taskInfo, ControlBase control) {
        Task task = (Task) taskInfo;
        FormControl target = (FormControl) control;
        if (target == null && task.getForm() != null) {
            target = ((GridForm) task.getForm()).getFirstControl();
        }
        if (target == null) {
            return false;
        }
        focusControl(target, target.getDisplayLine(false), false);
        return !aborted;
    }

    private void onControlFocused(FormControl control, boolean ctrlFocusInvoke) {
        focusControl(control, control.getDisplayLine(false), ctrlFocusInvoke);
    }

    /**
     * Before its record prefix a task is put back at task level.
     */
    private void prepareTask(Task task) {
        if (task.getLevel() != 'T') {
            task.setLevel('T');
        }
    }

    /**
     * Moves the table of the control to the row: the current record is left (record suffix) and
     * the new one entered (record prefix). A cancelled suffix keeps the row.
     */
    private void handleLineSelection(FormControl control, int row, boolean silent) {
        if (control == null) {
            return;
        }
        Task task = (Task) control.getTask();
        GridForm form = (GridForm) control.getForm();
        if (form == null || form.getCurrentRow() == row) {
            return;
        }
        handleInternalEvent(task, 1004);
        if (wasCancelled()) {
            return;
        }
        form.moveToRow(row, false, silent);
        handleInternalEvent(task, 1003);
        // the record suffix left the form's control: the form moves in the record to its first control
        if (!wasCancelled())
            form.moveInRow(null, 'B');
    }

    private void handleLineEvent(FormControl control, int row) {
        handleLineSelection(control, row, false);
    }

    /**
     * An activated line is selected, and the control on it opens for editing when it can.
     */
    private void handleLineActivation(FormControl control, int row, boolean silent) {
        handleLineSelection(control, row, silent);
        if (!wasCancelled() && control != null) {
            moveNodeForward(control, row);
        }
    }

    private void handleLine(FormControl control, int row) {
        if (control != null) {
            commitEditIfActive(control, row);
        }
    }

    private void handleLineUpdate(FormControl control, int row) {
        if (control != null) {
            moveNodeForward(control, row);
        }
    }

    private void handleLineRemoval(FormControl control, int row) {
        if (control != null) {
            cancelEdit(control, row);
        }
    }

    /**
     * The value given for the control on the row becomes the control's value.
     */
    private void handleLineValue(FormControl control, int row, String param, String value) {
        if (control == null) {
            return;
        }
        handleLineSelection(control, row, true);
        if (!wasCancelled()) {
            setControlValue(control, 2007, value);
        }
    }

    private void handleControlRefresh(FormControl control) {
        if (control != null && control.getForm() != null) {
            forcedRefresh = true;
            try {
                ((GridForm) control.getForm()).refreshAllRows();
            }
            finally {
                forcedRefresh = false;
            }
        }
    }

    private void handleSelectionEvent(FormControl control, Event2 event) {
        if (control != null) {
            focusControl(control, event.getDisplayLine(), true);
        }
    }

    /**
     * The control prefix is refused for a control that cannot be parked on; true stops the event.
     */
    private boolean handleCtrlPrefix(Event2 event) {
        FormControl control = event.getControl();
        if (control == null || !control.isParkable(false)) {
            return false;
        }
        event.getTask().setLevel('C');
        return true;
    }

    private void refreshControl(FormControl control, boolean refreshLine) {
        if (control == null) {
            return;
        }
        if (control.getField() != null) {
            ((Field) control.getField()).refresh();
        }
        if (refreshLine) {
            ClientManager.refreshLine(control, control.getDisplayLine(false));
        }
    }

    /**
     * Starts or ends the editing of the task's current control on the line.
     */
    private void setRowEditing(Task task, boolean editing, int line) {
        FormControl control = task.getLastParkedControl();
        if (control == null) {
            return;
        }
        if (editing) {
            moveNodeForward(control, line);
        }
        else {
            commitEditIfActive(control, line);
        }
    }

    private String getHelpIndex(FormControl control) {
        return ((GridForm) control.getForm()).getHelpIndex();
    }

    /**
     * A click on a plain control of a row moves to that row and onto the control.
     */
    private void performRowDrilldown(FormControl control, int row, int clickType) {
        handleLineSelection(control, row, false);
        if (!wasCancelled()) {
            focusControl(control, row, true);
        }
    }

    /**
     * A click on a check box, list, radio, button, selection control or tab: the focus moves onto
     * the control unless the click is silent.
     */
    private void performDrilldown(FormControl control, int clickType, int row, boolean silent) {
        if (!silent) {
            focusControl(control, row, true);
        }
    }

    // actions disabled through enable/setEnabled
    private final java.util.Set<Integer> disabledActions = new java.util.HashSet<Integer>();

    // set while controls are refreshed whether or not their values changed
    private boolean forcedRefresh;

    // the requests the client runs after the queued events were handled; null runs none
    private ClientBase.TaskCommandMode commandMode;

    public final void addEvent(Event2 event, boolean atFront) {
        if (atFront) {
            event.setPriority(Priority.HIGH);
        }
        dispatchRequest(event);
    }

    public final void queueEvent(Event2 event, boolean atFront) {
        addEvent(event, atFront);
    }

    public final void queueTaskEvent(Task task, int code) {
        postEvent(task, code);
    }

    public final void addTaskEvent(AbstractTask task, int code) {
        postEvent(task, code);
    }

    public final void addControlEvent(ControlBase ctrl, int code, int line) {
        postDeferredEvent(ctrl, code, line);
    }

    public final void addControlTextEvent(ControlBase ctrl, int code, String text) {
        postTextEvent(ctrl, code, text);
    }

    public final void addControlEventWithArgs(ControlBase ctrl, int code, int special, Object[] data) {
        postArgsEvent(ctrl, code, special, data);
    }

    public final void postEvent(ControlBase ctrl, int line, int code) {
        postValueEvent(ctrl, line, code);
    }

    /**
     * Queues an action of the control with the priority of the given code.
     */
    public final void enqueueAction(ControlBase ctrl, int action, int priorityCode) {
        Event2 event = new Event2((FormControl) ctrl);
        event.setInternal(action);
        for (Priority priority : Priority.values()) {
            if (priority.getCode() == priorityCode) {
                event.setPriority(priority);
                break;
            }
        }
        dispatchRequest(event);
    }

    /**
     * The keyboard event is queued and the queue is handled at once.
     */
    public final void dispatch(GuiForm form, ControlBase target, GuiEnums.KeyModifier keyModifiers, int keyCode,
            int line, int column, String text, ActionParams params, boolean isHeader, String other, int eventToRaise) {
        addKeyboardEvent(form, target, keyModifiers, keyCode, line, column, text, params, isHeader, other,
                eventToRaise);
        processEvents();
    }

    public final void dispatch(AbstractTask task, int code) {
        handleInternalEvent((Task) task, code);
    }

    public final void dispatch(ControlBase ctrl, int code) {
        handleInternalEventWithControl((FormControl) ctrl, code);
    }

    /**
     * The default handling of a form whose row keeps no focus: its default button is pressed, or,
     * without one, the record is left.
     */
    public final void dispatchDefault(AbstractTask taskInfo) {
        Task task = (Task) taskInfo;
        GridForm form = (GridForm) task.getForm();
        FormControl defaultButton = (form != null) ? form.findDefaultButton(false) : null;
        if (defaultButton != null) {
            activate(defaultButton, null, defaultButton.getDisplayLine(false), false);
        }
        else {
            handleInternalEvent(task, 1004);
        }
    }

    public final void dispatchFocus(AbstractTask task, ControlBase ctrl) {
        moveToControl(task, ctrl);
    }

    /**
     * Handles the events the task holds back; isPending tells whether some are still held back.
     */
    public final boolean dispatchPending(Task task, Ref<Boolean> isPending) {
        if (!task.hasPendingEvents()) {
            isPending.value = false;
            return false;
        }
        task.handlePendingEvents(true, false, false);
        isPending.value = task.hasPendingEvents();
        return true;
    }

    /**
     * Moves the form to its current row when the displayed row differs, or always with force.
     */
    public final void dispatchRowMove(Task task, GridForm form, boolean force) {
        if (form == null) {
            return;
        }
        if (force || form.getDisplayedRow() != form.getCurrentRow()) {
            form.moveToRow(form.getCurrentRow(), false, false);
        }
    }

    /**
     * Sets the requests the client runs once processEvents has handled the queue.
     */
    public final void setMode(ClientBase.TaskCommandMode mode) {
        commandMode = mode;
    }

    private void runPendingRequests() {
        if (commandMode == null) {
            return;
        }
        ClientBase.TaskCommandMode mode = commandMode;
        commandMode = null;
        Task task = ClientContext.getInstance().getCurrentTask();
        if (task != null) {
            ClientManager.getClientForTask(task).execute(mode);
        }
    }

    public final Event2 getCurrentEvent() {
        return getLastEvent();
    }

    public final boolean isInEventHandler() {
        return handlersRunning > 0;
    }

    /**
     * Whether a control is waiting to get the focus once the current event is handled.
     */
    public final boolean isDeferredFocus() {
        return focusingControl != null;
    }

    public final ControlBase getFocused() {
        return getFocusedControl();
    }

    public final void enable(int actionId, boolean enabled) {
        setEnabled(actionId, enabled, false);
    }

    /**
     * Enables or disables the action; with refresh the forms show the change at once.
     */
    public final void setEnabled(int actionId, boolean enabled, boolean refresh) {
        boolean changed = enabled ? disabledActions.remove(actionId) : disabledActions.add(actionId);
        if (changed && refresh) {
            // the menus of the forms of every open data show the action's new state
            for (int i = 0; i < MGDataManager.getInstance().getSize(); i++) {
                MGData data = MGDataManager.getInstance().getMGData(i);
                if (data == null || data.isClosed()) {
                    continue;
                }
                for (int t = 0; t < data.getTasksCount(); t++) {
                    Task task = data.getTask(t);
                    if (task != null && task.getForm() != null) {
                        ((GridForm) task.getForm()).refreshMenus(actionId, enabled);
                    }
                }
            }
        }
    }

    public final boolean isEnabled(int actionId) {
        return !disabledActions.contains(actionId);
    }

    /**
     * An event is allowed when its action is enabled and the interaction mode lets it through.
     */
    public final boolean isAllowed(int eventType) {
        return isEnabled(eventType) && isEventAllowed(eventType);
    }

    /**
     * Events that only refresh the display are queued last; the others with normal priority.
     */
    public final int getPriority(int eventType) {
        if (eventType == 2008 || eventType == 409) {
            return Priority.LOWEST.getCode();
        }
        return Priority.NORMAL.getCode();
    }

    public final boolean isCancelled() {
        return wasCancelled();
    }

    public final boolean isForcedRefresh() {
        return forcedRefresh;
    }

    /**
     * An event with normal priority is dispatched now; any other is queued with its priority.
     */
    private void dispatchEvent(Task task, int code, Priority priority) {
        if (priority == Priority.NORMAL) {
            dispatchEvent(task, code, (CancelMode) null);
            return;
        }
        Event2 event = new Event2(task);
        event.setInternal(code);
        event.setPriority(priority);
        dispatchRequest(event);
    }

    private void dispatchNode(FormControl control, int code, Priority priority) {
        if (priority == Priority.NORMAL) {
            dispatchNode(control, code, (CancelMode) null);
            return;
        }
        Event2 event = new Event2(control);
        event.setInternal(code);
        event.setPriority(priority);
        dispatchRequest(event);
    }

    /**
     * Buffered keystrokes of the task go to its current control once a flush was asked for.
     */
    private void flushKeyboardBuffer(Task task) {
        if (!task.keyboardBuffer.isFlushRequested()) {
            return;
        }
        String text = task.keyboardBuffer.text.toString();
        FormControl control = task.getLastParkedControl();
        if (text.length() != 0 && control != null) {
            setControlValue(control, 2017, text);
        }
        // clearing the request empties the buffer
        task.keyboardBuffer.setFlushRequested(false);
    }

    /**
     * Shows the task's form again.
     */
    private void refreshTask(TaskInfo taskInfo) {
        Task task = (Task) taskInfo;
        if (task != null && task.getForm() != null) {
            task.getForm().refreshDisplay(true);
        }
    }

    /**
     * The action the key stands for in the task; see resolveKeyAction.
     */
    public final int getActionId(Task task, KeyboardItem keyInfo, boolean isGridControl) {
        return resolveKeyAction(task, keyInfo, isGridControl);
    }

    /**
     * Whether the displays are being refreshed now, whether or not their values changed.
     */
    public final boolean isDisplayed() {
        return forcedRefresh;
    }

    /**
     * Sets the value into the control on the line; with raiseChange the change event (2005) is
     * posted as well.
     */
    private void applyControlValue(FormControl control, String value, int line, boolean raiseChange) {
        setControlValue(control, line, value);
        if (raiseChange && !aborted) {
            postDerivedEvent(control, 2005);
        }
    }

    /**
     * Runs the command on the task, as an event of that task.
     */
    private void handleArrowKey(Task task, Event2 cmd) {
        if (task == null) {
            return;
        }
        Event2 event = new Event2(cmd, cmd);
        event.setTask(task);
        processRequest(event, false);
    }
}
