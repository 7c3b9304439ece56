package com.torrazo.richclient.events;

import android.util.SparseArray;
import com.torrazo.richclient.ActionHelper;
import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.argument.ArgumentScope;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.command.ArgCommand;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.ResultCommand;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.monitor.FlowMonitorQueue;
import com.torrazo.richclient.monitor.WaitingHeapQueue;
import com.torrazo.richclient.runtime.RowNavigation;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.Callbacks;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.management.events.EventsManager;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.unipaas.management.tasks.ITask;
import com.torrazo.unipaas.management.tasks.TaskBase;
import com.torrazo.util.ActionParams;
import com.torrazo.util.InternalEvents;
import com.torrazo.util.enums.Alignment;
import com.torrazo.util.enums.Priority;
import com.torrazo.util.enums.TargetTask;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Events manager implementation for the Rich Client.
 */
public class ActionHandler implements EventsManager {

    // Transaction mode codes
    private enum TransMode {
        NONE(32),
        TRANS(84);

        private static SparseArray<TransMode> codeMap;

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

        TransMode(int mode) {
            code = mode;
            ActionHandler.TransMode.getByCode().put(mode, this);
        }
    }

    private ArgumentList argumentList;

    private FormControl currentControl;

    private Field context;

    private KeyboardItem keyboardItem;

    private boolean suspended;

    private boolean closing;

    private boolean busy2;

    private boolean locked;

    private boolean waiting;

    private boolean aborted;

    private boolean halted;

    private FormControl focusedControl;

    private boolean idle;

    private boolean nested;

    private EventsEnums.InteractionMode interactionMode = EventsEnums.InteractionMode.ALL;
    private ActionHandler.TransMode mode = TransMode.NONE;

    private EventsEnums.State state = EventsEnums.State.NONE;

    private Task currentRecord = null;

    private Stack commandStack = new Stack();

    private WaitingHeapQueue commandQueue = new WaitingHeapQueue();

    private Stack committedStates = new Stack();

    private Stack parentStack;

    private FormControl lastControl;

    public ActionHandler() {

        committedStates.push(new ArgumentScope());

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
     * Events are only queued here; an enqueue failure is printed and the event is dropped, so the
     * caller never sees the exception.
     */
    public final void dispatchRequest(Event2 event) {
        try {
            commandQueue.enqueue(event);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void showWindow(GuiForm form, ControlBase target, GuiEnums.KeyModifier keyModifiers, int keyCode,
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
        if (isHeader) {
            if (target != null) {
                if (target.isColumn() || target.isTable()) {
                    keyboardItem.setMode(1);
                }
            }
        }
        event.setKeyboardItem(keyboardItem);

        if (eventToRaise == 2003) {
            event.setMouseData(line, column, text);
            event.setActionParams(params);
        }
        else {
            event.setValue(other);
        }

        ClientContext.getInstance().getEventsManager().dispatchRequest(event);
    }

    public String formatValue(ITask ctrlInfo, int dspMask, String pic,
            Alignment align, int scale, String extProps) {
        Task task = (Task) ctrlInfo;
        ArgCommand cmd = CommandFactory.createArgCommand(task.getTaskId(),
                String.valueOf(dspMask), pic, align, scale, extProps);
        ((Task) task).getManager().getCommandQueue().add(cmd);
        ((Task) task).getExecutor().execute(ClientBase.ExecutionScope.TASKS_AND_COMMANDS);

        String value = task.getResultValue();
        task.setResultValue((String) null);
        return value;
    }

    public final void refreshFocusedControl() {
        FormControl focusedControl = ActionHelper.getFocusedControl();

        if (focusedControl != null && focusedControl.getTask().getMode() == 'C') {

            checkNode(focusedControl, false);
        }
    }

    public void assignValue(ITask ctrlInfo, String value) {
        Task task = (Task) ctrlInfo;
        ResultCommand cmd = CommandFactory.createResultCommand(task.getTaskId(), value);
        ((Task) task).getManager().getCommandQueue().add(cmd);
        ((Task) task).getExecutor().execute(ClientBase.ExecutionScope.TASKS_AND_COMMANDS);
        ClientContext.getInstance().setReturnValue("");
    }

    public void handleClose(TaskBase task) {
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

    public final void processRequest(Event2 request, boolean canYield) {
        Event2 event = request;
        RequestChain chain = new RequestChain();
        Field savedContext = null;
        Task activeTask = null, task = null;
        EventsEnums.State savedState = null;
        RowNavigation.FlowMode pFlowMode = null;
        RowNavigation.FlowDirection pFlowDirection = null;
        FormControl savedControl = null;
        boolean savedLocked;

        task = request.getTask();
        savedControl = (FormControl) task.getLastFocusedControl();

        pFlowMode = task.getFlowMode();
        pFlowDirection = task.getFlowDirection();
        savedState = getState();
        activeTask = getActiveTask();

        savedLocked = locked;

        // Internal events other than 240 with codes below 586 are ignored unless the task lists
        // them among its user commands, and even then they are dropped while blocked unless
        // forced. Any other request is dropped only when blocked and not forced.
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
        // Internal events with code 1000 or above start with refresh off; every other request
        // starts with it on. If no handler runs, this starting value decides whether the
        // unprocessed-event handling and the after-handler run.
        boolean refresh = (request.getType() == 'I' && request.getInternalCode() >= 1000) ? false : true;

        try {
            // For codes 1005, 1006 and 1007 the flow mode is STEP when the task has neither a last
            // focused nor a clicked control, otherwise FAST. The finally block puts the saved mode
            // and direction back.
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

            // enterEvent must come before commonHandlerBefore, and every exit path reaches
            // finishEvent in the finally block, so enter and finish stay paired even when a
            // handler throws.
            enterEvent(request);
            boolean commandPriority = commonHandlerBefore(request);
            savedContext = context;
            // The previous context is saved first so the finally block can restore it after nested
            // requests.
            context = (Field) task.getCurrentField();

            boolean stopped = false;
            boolean restoreRecord = false;
            boolean restoreModes = false;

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
                        command = (Task) handler.getTask().getContextTask();

                        // Internal events with code 1000 or above, except 1008, run in the
                        // handler's own task context. All other events run in the context of the
                        // event's task.
                        if (event.getType() == 'I' && event.getInternalCode() >= 1000
                                && event.getInternalCode() != 1008) {
                            handler.getTask().setContextTask(handler.getTask());
                        }
                        else {
                            handler.getTask().setContextTask(event.getTask());
                        }

                        boolean alreadyUpdated = false;
                        char mode = handler.getEvent().getType();
                        // An active 'U' handler clears the lock and marks the modes for restoring.
                        // Only a handler on the same record also marks the record for handling
                        // after the loop.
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
                            // The handler gets a new event built from its own event and the
                            // current one. The current event is kept in oldReq and entered again
                            // below if the handler does not execute.
                            Event2 newEvent = new Event2(handler.getEvent(), event);
                            oldReq = event;
                            event = newEvent;
                            finishEvent();
                            enterEvent(event);
                            reenterPending = true;
                        }

                        // The exiting flag is set only while the handler runs for code 1004 and is
                        // cleared right after, so later handlers see it cleared.
                        if (event.getType() == 'I' && event.getInternalCode() == 1004) {
                            event.getTask().setExiting(true);
                        }

                        fillEventInfo(event);

                        EventHandler.HandlerResult result = handler.execute(event, canYield, alreadyUpdated);

                        prepareEvent(event);

                        if (event.getType() == 'I' && event.getInternalCode() == 1004) {
                            event.getTask().setExiting(false);
                        }
                        refresh = result.shouldProceed();
                        boolean reposition = result.wasExecuted();

                        // If the handler did not execute, the original event becomes current
                        // again, so the chain continues with it and not with the substituted
                        // event.
                        if (!reposition && reenterPending) {
                            event = oldReq;
                            finishEvent();
                            enterEvent(event);
                            oldReq = null;
                            reenterPending = false;
                        }

                        // Pending events are not handled during code 1001. If handling them
                        // reports a stop, the loop ends and commonHandlerAfter is skipped.
                        if (event.getInternalCode() != 1001 &&
                                (task.isStarted() && task.hasPendingEvents())) {
                            stopped = task.handlePendingEvents(true, false, false);
                            if (stopped) {
                                break;
                            }
                        }

                        if (isAborted()) {
                            if (canRunCommand(event)) {
                                break;
                            }
                        }
                    }
                    finally {
                        handler.getTask().setContextTask(command);
                    }

                    if (refresh) {
                        if (reenterPending) {
                            // After a substituted event ran, the chain restarts from that event
                            // rather than moving on from the old position.
                            handler = chain.restartFrom(event);
                        }
                        else {
                            handler = chain.getNextHandler();
                        }

                        if (handler != null) {
                            FlowMonitorQueue.getInstance().add(event.getDescription(true), 2);
                        }
                    }
                    else {
                        break;
                    }
                }

                // Only when the last handler still allows proceeding and nothing stopped the flow
                // does the event count as unprocessed.
                if (refresh && !stopped) {
                    handleUnprocessedEvent(event);
                }
            }

            if (!stopped) {
                commonHandlerAfter(event, commandPriority, refresh);
            }

            // The record is handled only if a same-record update handler ran and the lock was set
            // again meanwhile. The lock is then cleared.
            if (restoreRecord && locked) {
                handleRecordEvent(event);
                locked = false;
            }

            setStateAndRecord(savedState, activeTask);

            // restore record locking mode to the one entered in command
            if (restoreModes) {
                // Done after setStateAndRecord so the lock flag held on entry is what remains once
                // the handlers are done.
                locked = savedLocked;
            }
        }
        finally {
            this.currentControl = prevControl;

            context = savedContext;
            finishEvent();

            // The flow mode and direction are set to NONE first and then to the saved values,
            // rather than only to the saved values.
            if (event.getInternalCode() == 1005 || event.getInternalCode() == 1006
                    || event.getInternalCode() == 1007) {
                task.setFlowMode(RowNavigation.FlowMode.NONE);
                task.setFlowMode(pFlowMode);
                task.setFlowDirection(RowNavigation.FlowDirection.NONE);
                task.setFlowDirection(pFlowDirection);
            }
        }

        // Pending work is processed only after every restore, and only while the task is open or
        // aborting.
        if (task.isOpened() || task.isAborting()) {
            ActionHelper.getInstance().processPending();
        }
    }

    public final void activate(ControlBase ctrl, String value, int mode, boolean raiseOnChange) {
        final FormControl control = (FormControl) ctrl;

        Task task = (Task) control.getTask();
        // Saved so the navigated flag can be restored after focus handling, because a button with
        // internal event 33 or 393 sets it temporarily.
        boolean cTaskWasNavigated = task.wasNavigated();
        // A tab control that is hidden or not read-only only gets its selection restored and focus
        // returned to the focused control; nothing is activated.
        if (control.getType() == GuiEnums.ControlType.CTRL_TYPE_TAB
                && (!(control.isVisible()) || !(control.isReadOnly(false)))) {
            control.restoreSelection();

            FormControl activeControl = ActionHelper.getFocusedControl();
            if (activeControl != null) {
                ClientManager.setFocusOnControl(activeControl, -1);
            }

            return;

        }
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

        this.handleControlFocus(control, mode, raiseOnChange);
        task.setNavigated(cTaskWasNavigated);

        // Focus handling may abort the flow. Each later step checks the aborted flag again,
        // because processRequest and setControlValue can also set it.
        if (this.aborted) {
            return;
        }

        boolean isReadonlyMode = control.isReadOnly(false);
        if (control.getType() == GuiEnums.ControlType.CTRL_TYPE_BUTTON && control.getField() != null
                && control.getBooleanProperty(433, false, mode) && !isReadonlyMode) {
            if (control.isHyperlink() && !isReadonlyMode) {

                GuiCommands.addCommand(GuiEnums.UiCommand.SET_TAG_DATA_LINK_VISITED, control, mode, false);
            }
        }
        else {
            if (control.getType() == GuiEnums.ControlType.CTRL_TYPE_BUTTON && !isReadonlyMode) {
                Task formTask = (Task) control.getForm().getTask();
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
            Event2 event = new Event2(control);
            ClientManager.setClickedControl(control);
            event.setInternal(242);

            processRequest(event, false);

            if (this.aborted) {
                return;
            }
        }

        if (control.getType() != GuiEnums.ControlType.CTRL_TYPE_BUTTON) {
            ActionHandler.this.setControlValue(control, mode, value);
        }

        if (this.aborted) {
            return;
        }

        processControlEvent(control, mode, raiseOnChange);
    }

    public final void sendAction(TaskBase activityNode, int action) {
        applyAction(activityNode, action, false);
    }

    public final void applyAction(TaskBase activityNode, int action, boolean updateTask) {
        Task task = (Task) activityNode;

        // A subform with action 1003 gets its refresh mode changed unless the mode is FIRST_TIME:
        // REFRESH when updating the task, otherwise SET_FOCUS.
        if ((action == 1003) && task.isSubForm() && task.getRefreshMode() != RowNavigation.RefreshMode.FIRST_TIME) {
            task.setRefreshMode(updateTask ? RowNavigation.RefreshMode.REFRESH : RowNavigation.RefreshMode.SET_FOCUS);
        }

        if (updateTask) {
            sendAction(activityNode, 559);
        }

        // For a remote data view, actions 1003 and 1004 finish the record or task directly and
        // refresh the form. Every other action, and every non-remote view, is dispatched as an
        // event.
        if (task.getDataView().isRemote()) {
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

    public final void applyControlAction(ControlBase control, int action) {
        dispatchNode((FormControl) control, action, Priority.NORMAL);
    }

    @Override
    public final boolean isAborted() {
        return (aborted);
    }

    public final ControlBase currentWindow() {
        return focusedControl;
    }

    /**
     * Collects the container controls of the second control up to the ancestor it shares with the first one
     * and returns that common ancestor, or null if there is none.
     */
    public final ControlBase collectSiblings(ArrayList<ControlBase> list, ControlBase control1, ControlBase control2) {
        // The list is always cleared first. On a null result it is empty, otherwise it holds the
        // chain from control2 up to the common ancestor.
        list.clear();

        FormControl sibling = (FormControl) control2.getForm().getContainerControl();

        while ((sibling != null) && ((FormControl) control1).isOutsideOf(sibling)) {
            list.add(sibling);
            sibling = (FormControl) ((GridForm) sibling.getForm()).getContainerControl();
        }

        // The first walk ran out of containers without reaching one that control1 is not outside
        // of. A second walk goes up from control1, looking for a container whose task matches an
        // entry in the list.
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

        if (sibling == null) {
            list.clear();
        }

        return sibling;
    }

    public final boolean isReachable(TaskBase task, ControlBase control) {
        Task tmpTask = (Task) task;
        GridForm form = (GridForm) tmpTask.getForm();
        FormControl initial, ctrl;
        RowNavigation.FlowDirection pFlowDirection;

        pFlowDirection = tmpTask.getFlowDirection();
        if (control == null) {
            initial = (FormControl) form.getFirstControl();
        }
        else {
            initial = (FormControl) form.getNextControl((FormControl) control,
                    RowNavigation.FlowDirection.FORE);
        }

        boolean result = true;
        // Reachability is tested only when both ends exist in the form and the start does not come
        // after the last control. Otherwise the result stays true.
        if ((initial != null) && ((ctrl = form.getLastControl()) != null) && (form.indexOf(initial) > -1) &&
                (form.indexOf(ctrl) > -1) && (form.indexOf(initial) <= form.indexOf(ctrl))) {
            result = canReach(tmpTask, null, initial, ctrl);
        }

        // restore initial direction
        tmpTask.setFlowDirection(RowNavigation.FlowDirection.NONE);

        tmpTask.setFlowDirection(pFlowDirection);

        return result;
    }

    public final void showError(TaskBase t, String message) {
        Task task = (Task) t;
        message = ClientContext.getInstance().translate(message);
        GuiCommands.showMessageBox(task.getTopWindow(), "Error", message, 16);
        sendAction(task, 14);
    }

    public final void flush() {

        // The first call only marks the manager busy. Each later call clears the lock, state,
        // record and context and resets before marking it busy again.
        if (busy2) {
            locked = false;

            state = EventsEnums.State.NONE;
            currentRecord = null;
            context = null;
            reset(true);
        }
        busy2 = true;
    }

    public final void postAction(TaskBase task, int action) {
        Event2 event = new Event2((Task) task);
        event.setInternal(action);

        dispatchRequest(event);
    }

    public final void postControlAction(ControlBase control, int action) {
        Event2 event = new Event2((FormControl) control);
        event.setInternal(action);

        dispatchRequest(event);
    }
}
