package com.torrazo.richclient.events;

import android.util.SparseArray;
import com.torrazo.richclient.ActionHelper;
import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.argument.Layout;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.ExecOperCommand;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.monitor.InputEvents;
import com.torrazo.richclient.monitor.WaitingHeapQueue;
import com.torrazo.richclient.runtime.RowNavigation;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.data.RecordMode;
import com.torrazo.unipaas.management.events.EventDispatcher;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.task.TaskInfo;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.Logger;
import com.torrazo.util.enums.CancelMode;

import java.util.ArrayList;
import java.util.Stack;

public class ActionHandler implements EventDispatcher {

  private Layout layout;
  private FormControl currentControl;
  private Field context;
  private boolean busy;
  private boolean flagN;
  private boolean locked;
  private boolean active;
  private boolean aborted;
  // the first control set as pending; kept until it is reset with null
  private FormControl focusedControl;
  private TransMode mode = TransMode.NONE;
  private Task currentRecord = null;
  private Stack commandStack = new Stack<>();
  private WaitingHeapQueue commandQueue = new WaitingHeapQueue();

  private enum TransMode {
    NONE(32), TRANS('T');

    private static SparseArray<TransMode> codeMap;

    private int code;

    private static SparseArray<TransMode> getByCode() {
      if (codeMap == null) {
        synchronized (TransMode.class) {
          if (codeMap == null)
            codeMap = new SparseArray<>();
        }
      }
      return codeMap;
    }

    private TransMode(int code) {
      this.code = code;
      getByCode().put(code, this);
    }
  }

  public final void dispatchEvent(Task rt, int eventTypeAndCtrl, CancelMode action) {

    // get the task's & control's record
    FormControl recCtrl = (FormControl) rt.getRecordControl();

    // check if the event is enabled for the task
    if (eventTypeAndCtrl < 586 &&
        rt != null &&
        action != CancelMode.CANCEL_IS_QUIT &&
        false == rt.getEventMask().isEnabled(eventTypeAndCtrl))
      return;

    // The enabled-mask check runs only for codes below 586, with a non-null task and a non-quit
    // cancel mode; anything else always goes on to dispatch. Note rt is dereferenced above before
    // the null test here.
    if (recCtrl != null)
      dispatchNode(recCtrl, eventTypeAndCtrl, action);
    else if (eventTypeAndCtrl == 393)
      dispatchEvent(rt, 33, CancelMode.CANCEL_IS_QUIT);
    else {
      // prepare the event for the task
      Event rtEvt = new Event(rt);
      rtEvt.setEventType(eventTypeAndCtrl);
      rtEvt.setCancelMode(action);
      // The InputEvents rule decides the path: request events go through processRequest without
      // the extra flag, all others are queued as commands.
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
    // Same 393 to 33 rewrite as in dispatchEvent, applied at control level so both entry points
    // treat it alike.
    if (eventTypeAndCtrl == 393)
      dispatchNode(recCtrl, 33, CancelMode.CANCEL_IS_QUIT);
    else {
      Event rtEvt = new Event(recCtrl);
      rtEvt.setEventType(eventTypeAndCtrl);
      rtEvt.setCancelMode(action);
      // Event 295 is built disabled; it is still dispatched, so whatever handles it must check the
      // enabled flag.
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
    // With no context there is no current task; callers must handle null.
    if (context == null)
      return null;
    return (Task) (context.getTask());
  }

  public final void setQueueingOn(boolean bQueued) {
    setQueueing(bQueued, true);
  }

  /**
   * bFlush true drops every queued event; false drains the queue and puts back only the preserved
   * ones, clearing their preserved mark so a second flush would drop them.
   */
  public final void setQueueing(boolean bQueued, boolean bFlush) {
    if (bQueued) {
      if (bFlush) {
        commandQueue.clear();

      } else {
        ArrayList<Event> keptEvents = new ArrayList();
        // Draining with take and re-adding keeps the preserved events in their original relative
        // order, as long as put appends.
        while (!commandQueue.isEmpty()) {
          Event rtEvt = (Event) commandQueue.take();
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
    // The aborted flag follows bQueued on every call, including when nothing was flushed.
    aborted = bQueued;
  }

  public final void setPendingNode(FormControl field) {
    // the first call will set the field, the second won't,
    // until it is reset by a call with null
    if (focusedControl == null ||
        field == null)
      focusedControl = field;
  }

  private void finishItem(Task task, boolean bIsOnEveryRecord) {
    DataView dataView = (DataView) task.getDataView();

    // perform the proper local updates
    task.setMode('M');

    // update flags for the row in the table-based form
    ((GridForm) task.getForm()).updateFlags();

    // A data view pending close skips the row logic entirely and goes straight to close handling
    // followed by action 1003.
    if (!task.getDataView().isClosePending()) {
      // A negative current index means no row is current; then, unless the task is still opening,
      // task event 14 is raised instead.
      if (dataView.getCurrentIndex() >= 0) {
        // Deleted rows and on-every-record passes get no action 1003 and no refresh.
        if (dataView.getCurrentRow().getMode() != RecordMode.DELETE &&
            !bIsOnEveryRecord) {
          FormControl dataFormCtrl = (FormControl) task.getRecordControl();

          sendAction((TaskInfo) task, 1003);
          // After 1003, a cancel leaves the form untouched; otherwise tasks without a record
          // control are only marked for refresh.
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
        sendTaskEvent(task, 14);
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
    Task task = (Task) ctrl.getTask();

    // no need to handle if the control wasn't modified...
    if (ctrl.hasValue() &&
        ctrl.isModified(false)) {
      char indexValue = ctrl.getIndexValue();

      if (forceProcess) {
        // Forced processing acts only on index value 'P'; any other index value falls through and
        // returns false.
        if (indexValue == 'P') {
          applyControlAction((ControlBase) ctrl, 34);
          ClientManager.notifyControl(ctrl);
          return true;
        }
      }
      else { // 'regular' input
        // get the text from the control
        String txt = ClientManager.getControlText(ctrl);
        // When commitText rejects the text, queueing is switched on with a full flush, so pending
        // input is discarded, and false is returned.
        if (ctrl.commitText(txt, false)) {
          String value = ctrl.getValueFromText(txt);
          // The parsed value is converted to the raw record form by field name before it is sent
          // in the ExecOper command.
          String rawVal = ((Record) task.getDataView().getRecord()).toRawValue(ctrl.getField().getName(), value);

          // create new ExecOper command
          ExecOperCommand cmd = CommandFactory.createExecOperCommand(task.getTaskTag(), null,
                                                                     Integer.MIN_VALUE, ctrl.getControlId(), rawVal);
          // The command is only queued on the session here; the client is switched to the mode
          // that sends tasks together with commands.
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
    FormControl ctrl = ActionHelper.getActiveControl();
    // Nothing to process when there is no active control or it is on another row than the target;
    // this counts as success.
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
    flushTask.setFlowDirection(RowNavigation.FlowDirection.NONE);

    flushTask.setFlowMode(task.getFlowMode());
    flushTask.setFlowDirection(task.getFlowDirection());

    FormControl lastCtrlToFlush = (FormControl) flushTask.getTopControl();

    ArrayList<ControlBase> controlsToProcessList = new ArrayList<>();
    FormControl lastCollectedCtrl = (FormControl) collectControlsToProcess(controlsToProcessList, ctrl, newCurrentControl);

    boolean bSucceedsProcessEvents;

    // A forward flush from the neighbour of the top control is needed only when the collected
    // controls reach past the active control's row and the top control is not the mid row.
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
      FormControl myFormCtrl = (FormControl) controlsToProcessList.get(i);
      rowTask = (Task) myFormCtrl.getTask();
      finishRowTask(myFormCtrl, newCurrentControl);
      if (wasCancelled()) {
        bSucceedsProcessEvents = false;
        break;
      }
      bSucceedsProcessEvents = flushFromControl(rowTask, ((GridForm) rowTask.getForm()).getCurrentRowControl(), newCurrentControl);
    }

    if (bSucceedsProcessEvents) {
      // Parent tasks are flushed from the last row task handled, or from the flush task if the
      // list was empty.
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
    // Parents are gathered from the task upward to the ancestor, then handled from the one nearest
    // the ancestor down. If the ancestor is never reached, parent ends as null and nothing is
    // done.
    ArrayList list = new ArrayList<>();
    Task parent = task.getParentTask();
    if (parent == ancestor)
      return;
    for (; parent != null && parent != ancestor; parent = parent.getParentTask())
      list.add(parent);

    if (parent != null) {
      int size = list.size();
      boolean succeeded = true;
      for (int i = size - 1; i >= 0 && succeeded; i--) {
        Task parentTask = (Task) list.get(i);
        if (prepare)
          prepareTask(parentTask);
        sendAction((TaskInfo) parentTask, 1003);
        if (wasCancelled())
          return;
        if (targetCtrl != null) {
          FormControl rowCtrl = ((GridForm) parentTask.getForm()).getCurrentRowControl();
          // A parent whose current row control comes before the target is moved on; a failed move
          // stops the remaining parents.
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
    GridForm dataForm = (GridForm) task.getForm();
    // Only a start control owned by this task is flushed; otherwise this returns success without
    // work.
    if (startCtrl != null && startCtrl.getTask() == task) {
      FormControl lastCtrl = startCtrl;
      FormControl ctrl = startCtrl;
      // Walks forward until the stop control or the end of the list, remembering the last control
      // on a different row than the start.
      while (true) {
        ctrl = ctrl.getNext();
        if (ctrl == null || ctrl == stopCtrl)
          break;
        if (!startCtrl.isSameRow(ctrl))
          lastCtrl = ctrl;
      }
      // Reaching the end without meeting the stop control falls back to the form's mid row as the
      // last control.
      if (ctrl == null || lastCtrl == null)
        lastCtrl = dataForm.findMidRow();
      return startCtrl != null && lastCtrl != null && dataForm.indexOf(startCtrl) <= dataForm.indexOf(lastCtrl)
          ? flushRange(task, null, startCtrl, lastCtrl)
          : true;
    }
    return true;
  }

  private FormControl getFlushStart(Task task, FormControl fromCtrl, FormControl targetCtrl) {
    GridForm dataForm = (GridForm) task.getForm();
    FormControl ctrl = dataForm.getCurrentRowControl();
    FormControl neighbour;
    // With no starting control, the start is the neighbour of the active control in the flow
    // direction, but only when the active control shares the target's row and a full page is
    // shown.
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
      // A start control holding unsaved edits returns null, so no flush starts there. In STEP mode
      // any modification counts; otherwise only the pending control is checked.
      if (task.getFlowMode() == RowNavigation.FlowMode.STEP) {
        if (ctrl.isModified(true))
          return null;
      }
      else {
        FormControl pendingCtrl = (FormControl) task.getPendingControl();
        if (pendingCtrl != null && pendingCtrl == ctrl && ctrl.isModified(false))
          return null;
      }
    }
    return ctrl;
  }

  private FormControl getFlushEnd(Task task, FormControl startCtrl, FormControl targetCtrl) {
    GridForm dataForm = (GridForm) task.getForm();
    FormControl endCtrl = dataForm.getFirstControl();
    FormControl ctrl = dataForm.getLastControl();
    if (startCtrl == null)
      return null;

    if (task.getFlowMode() == RowNavigation.FlowMode.FAST) {
      ctrl = (FormControl) task.getPendingControl();
      // Setting NONE then FORE forces the direction to forward even if it already was, when the
      // start is the first control.
      if (startCtrl == endCtrl) {
        task.setFlowDirection(RowNavigation.FlowDirection.NONE);
        task.setFlowDirection(RowNavigation.FlowDirection.FORE);
      }
      // Without pending navigation, in modes 'B' or 'E', or with no pending control, the range
      // ends next to the target. A range running against the flow direction yields null.
      if (!task.hasPendingNavigation() || task.getNavigationMode() == 'B' || task.getNavigationMode() == 'E' || ctrl == null) {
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
        // An unmodified pending control bounds the range by its row. A modified one is used alone,
        // so its own row is excluded.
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
    // A one-control range that is also the target returns null, so the target itself is not
    // flushed.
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
    RowNavigation.FlowMode.fromCode(0);
    boolean succeeded = true;
    if (firstCtrl != null && lastCtrl != null) {
      RowNavigation.FlowMode savedMode = task.getFlowMode();
      // A single-control range takes the task's direction, with NONE treated as FORE. A range
      // whose first index is above the last runs BACK.
      if (firstCtrl == lastCtrl) {
        direction = task.getFlowDirection();
        if (direction == RowNavigation.FlowDirection.NONE)
          direction = RowNavigation.FlowDirection.FORE;
      }
      else if (dataForm.indexOf(firstCtrl) > dataForm.indexOf(lastCtrl)) {
        direction = RowNavigation.FlowDirection.BACK;
      }
      // Ends owned by another task are moved one step inward, so only this task's controls are
      // updated.
      if (task != firstCtrl.getTask())
        firstCtrl = dataForm.getNeighbour(firstCtrl, direction);
      if (task != lastCtrl.getTask())
        lastCtrl = dataForm.getNeighbour(lastCtrl, direction == RowNavigation.FlowDirection.FORE
            ? RowNavigation.FlowDirection.BACK
            : RowNavigation.FlowDirection.FORE);

      if (firstCtrl != null && lastCtrl != null) {
        if (firstCtrl != lastCtrl) {
          // After the ends move, a range that now runs against its direction is empty and counts
          // as success.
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

        // Every control before lastCtrl is updated if it needs it, then lastCtrl itself; the first
        // cancel stops the rest.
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
        // When a stop control is given and not yet reached, a second range between the last
        // control and the stop control is flushed in the opposite direction. The saved direction
        // is restored afterwards.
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
        // Resetting to NONE before restoring the saved flow mode makes the set register even when
        // the value is the same.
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

    // Confirmation is asked only when task property 204 is set and the task is not silent;
    // otherwise the answer is 'Y'. Message box results map as 6 to 'Y', 7 to 'N', anything else to
    // 'C'.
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

    // 'N' refreshes the row, sets the form mode to 'C' and marks rollback. 'C' flushes the queue
    // and keeps the active control pending. Both return false.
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
  public final void pushEvent(Event command) {
    commandStack.push(command);
  }

  /*  ****************************************************************************
  @Description Remove the last event from the events stack
  @return returns the last event, or null if the stack is empty
  ******************************************************************************** */
  public final Event popEvent() {
    // An empty stack gives null instead of the exception Stack.pop and Stack.peek would throw.
    if (commandStack.size() == 0) {
      return null;
    }
    return (Event) commandStack.pop();
  }

  /*  ****************************************************************************
    @Description Get the last event of the events stack without removing it
    @return returns the last event, or null if the stack is empty
    ******************************************************************************** */
  public final Event peekEvent() {
    if (commandStack.size() == 0) {
      return null;
    }
    return (Event) commandStack.peek();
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
    // The name falls back to the header control's name, then the form name, and can still be null.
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
}
