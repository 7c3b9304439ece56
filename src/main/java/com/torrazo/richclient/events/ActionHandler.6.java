package com.torrazo.richclient.events;

import android.util.SparseArray;
import com.torrazo.richclient.ActionHelper;
import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.CommandsTable;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.command.CloseCommand;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.command.ExpandCommand;
import com.torrazo.richclient.command.client.LocateCommand;
import com.torrazo.richclient.command.SelectCommand;
import com.torrazo.richclient.command2.ClientRefreshCommand;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.control.Tree;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.RowNavigation;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.data.EditMode;
import com.torrazo.unipaas.management.events.IEventsManager;
import com.torrazo.unipaas.management.gui.ItemTree;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.Logger;

public class ActionHandler implements IEventsManager {

  private Task currentRecord = null;

  private FormControl currentControl2;
  private boolean locked;
  private boolean isInCancel;
  private boolean aborted;
  private boolean suspended;

  private enum TransMode {
    NONE(32), TRANS(84);

    private int code;

    TransMode(int code) {
      this.code = code;
      // Each constant registers itself by code while enum constants are being built, so the map is
      // created lazily here instead of in a static initializer, which would run only after the
      // constants.
      getByCode().put(code, this);
    }

    private static SparseArray<TransMode> codeMap;


    /**
     * Double-checked creation of the shared code map; the constants call it during class
     * initialization, before any static field initializer would have run.
     */
    private static SparseArray<TransMode> getByCode() {
      if (codeMap == null) {
        synchronized (TransMode.class) {
          if (codeMap == null) {
            codeMap = new SparseArray<TransMode>();
          }
        }
      }

      return codeMap;
    }
  }

  private void showTaskList(Task getTask, FormControl parentForm) {
    getTask.getMgData().setCurrentTask(getTask, null);
    CloseCommand cisCloseCommand = CommandFactory.createMarkCommand(getTask.getTaskId(), parentForm.getId());
    getTask.getCommandHolder().getCommandsTable().addCommand(cisCloseCommand);

    getTask.getClient().execute(ClientBase.TaskCommandMode.TASKS_AND_COMMANDS);
  }

  private static void sendCommand(Task task, CommandsTable factory, SelectCommand.Mode type) {
    ClientBase client = task.getClient();
    // the command is sent without refreshing the client
    ClientRefreshCommand.skipRefresh = true;

    // Parent lookup runs before skipRefresh is set to true, so a failure there leaves the flag
    // untouched; a failure inside execute leaves it true, because it is not reset in a finally
    // block.
    factory.addCommand(CommandFactory.createRunCommand(task.getMgData().getParentTask(task).getTaskId(), type));
    client.execute(ClientBase.TaskCommandMode.TASKS_AND_COMMANDS);
    // Restoring the flag only after execute returns keeps every command queued by this run out of
    // the client refresh.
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
    // Guards against re-entry: the internal events raised below can lead back here while the same
    // task is already updating a record.
    if (getTask.isInRecordUpdate())
      return;

    getTask.setInRecordUpdate(true);

    // Because && binds tighter than ||, this reads as (mode 'E' on a non-local task) or (record
    // cancelled); either case skips the save and leaves the record.
    if (getTask.getMode() == 'E' && !ClientContext.getInstance().getEnvironment().isLocalTask(getTask.getTaskTag()) || currRec.isCancelled()) {
      getTask.setLevel('T');
      FormControl ctrl = ActionHelper.getCurrentControl();
      if (ctrl != null)
        ctrl.getForm().getTask().setLevel('T');
      if (!myEvent.isBackgroundEvent()) {
        handleInternalEvent(getTask, 1003);

        getTask.setCurrentControl(null);
        ((GridForm)getTask.getForm()).moveToRow(null, 'B');
      }
    } else {
      // ask the user before saving a modified record
      if (doSave && (currRec.isModified() || getTask.getCurrentControl() != null && getTask.getCurrentControl().isModified())
          && getTask.checkProp(205, false)
          && !ActionHelper.getInstance().confirm((GridForm)getTask.getForm(), ErrorCodes.CONFIRM_UPDATE)) {
        getTask.setInRecordUpdate(false);
        return;
      }

      // The edit mode is captured before the cancel path runs, so finishRecordUpdate can put
      // INSERT back on a new record.
      EditMode tmpEditMode = currRec.getMode();

      if (doSave && getTask.isInMode('P') && myEvent.isCancelNeeded()) {
        sendCommand(getTask, getTask.getCommandHolder().getCommandsTable(), SelectCommand.Mode.CANCEL);
        getTask.getMgData().cancelTask(getTask);
      }
      finishRecordUpdate(myEvent, getTask, form, currRec, tmpEditMode);
    }

    // Background events raise event 14 on the control after the update, whichever branch ran.
    if (myEvent.isBackgroundEvent())
      handleControlEvent(ctlWithEvent, 14);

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
  private static void finishRecordUpdate(Event2 myEvent, Task getTask, GridForm form, Record currRec, EditMode tmpEditMode) {
    // Puts back INSERT only for a record that is still new, so an insert is not saved as another
    // mode.
    if (currRec.isNewRecord() && tmpEditMode == EditMode.INSERT)
      currRec.setMode(tmpEditMode);

    if (form != null) {
      // The current control writes its value into the field before the form saves the record, so
      // the latest edit is included.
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
    // Property 203 gates deletion; when it is false nothing is touched and false is returned,
    // meaning not cancelled.
    if (getTask.checkProp(203, true)) {
      FormControl ctrl = (FormControl)getTask.getCurrentControl();
      if (ctrl != null)
        handleControlEvent(ctrl, 1006);
      if (!wasCancelled()) {
        // remember the current EditMode
        EditMode currEditMode = currRec.getMode();
        currRec.resetUpdateFlags();
        currRec.setMode(EditMode.DELETE);
        // A record inserted but never sent has nothing on the server to delete, so it is kept off
        // the server.
        if (currEditMode == EditMode.INSERT) {
          currRec.setSendToServer(false);
        }

        if (currRec.isModified() || getTask.checkProp(206, false)) {
          getTask.setMode('M');
          handleInternalEvent(getTask, 1004);
          // The aborted flag is set while event 1004 is handled; on abort the record gets back its
          // old mode and is sent to the server again if it was never saved.
          if (aborted) {
            if (!currRec.isSaved()) {
              dataView.backupCurrentRecord();
              currRec.setSendToServer(true);
            }

            // return back to original mode - deletion is cancelled
            currRec.resetUpdateFlags();
            currRec.setMode(currEditMode);

            // Execution is allowed again only for the event 1003 call, then stopped once more so
            // the caller's flow stays halted.
            setStopExecution(false);
            handleInternalEvent(getTask, 1003);
            setStopExecution(true);

            return true;
          }
        }
        currRec.setInDeleteProcess(true);
        getTask.setMode('D');

        // When sendDelete is true the delete was already requested, so the user is not asked; a
        // decline puts back mode 'M' and refocuses the control with event 1005.
        if (!sendDelete && !ActionHelper.getInstance().confirm((GridForm)getTask.getForm(), ErrorCodes.CONFIRM_DELETE)) {
          // return back to original mode - deletion is cancelled
          currRec.resetUpdateFlags();
          currRec.setMode(currEditMode);
          getTask.setMode('M');
          if (ctrl != null)
            handleControlEvent(ctrl, 1005);
          return true;
        }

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

        // An inserted record goes back to INSERT so later handling treats it as local-only instead
        // of a server delete.
        if (currEditMode == EditMode.INSERT) {
          currRec.resetUpdateFlags();
          currRec.setMode(currEditMode);
        }
        Record currentRecord = dataView.getCurrRec();
        // The deleted record is made current only for updateTask; finally always restores the
        // prior current record, even if updateTask throws.
        try {
          // work on the deleted record while it is not the current one
          if (currRec != currentRecord) {
            dataView.setCurrRec(currRec.getId(), false);
          }

          if (!getTask.isAborting())
            updateTask(getTask, false);
        } finally {
          if (currRec != currentRecord) {
            dataView.setCurrRec(currentRecord.getId(), false);
            // One record left in the view after the switch back puts the task in mode 'C'.
            if (dataView.getSize() == 1)
              getTask.setMode('C');
          }

          // Mode 'D' is set again last because the switch above may have changed the mode.
          if (sendDelete)
            getTask.setMode('D');
        }
      }
    }
    return false;
  }

  private void exitTreeRename(Task task, FormControl control) {
    if (control != null && control.isInRename()) {
      Logger.getInstance().writeDevToLog("MG_ACT_TREE_RENAME_RT_EXIT");
      control.setText(ClientManager.getCtrlValue(control), true);
      control.setEditing(false);
      // Focus is given back only when the renamed control is the task's current control, so focus
      // is not taken from another control.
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
    FormControl locateControl = task.incrementalLocate.control;
    // The context flag blocks nested locates; an empty buffer does nothing. On the aborting return
    // below the flag stays true.
    if (!ClientContext.getInstance().isInIncrementalLocate() && task.incrementalLocate.buffer.length() != 0) {
      ClientContext.getInstance().setInIncrementalLocate(true);
      handleInternalEvent(task, 1004);
      if (task.isAborting()) {
        return;
      }
      if (!wasCancelled()) {
        LocateCommand locateCommand = CommandFactory.createLocateCommand(task.getTaskId(), locateControl.getId(),
            task.incrementalLocate.buffer.toString(), task.incrementalLocate.getLocateMode(), locateControl.getField().getId());
        task.getLocalData().invalidate();
        task.getCommands().add(locateCommand);
        // Locate results replace the view, so the top is reset to record 0 and the selected line
        // follows it.
        dataView.setTopRecIdx(0);
        form.setSelectedLine(form.recordIndexToDisplayLine(dataView.getTopRecIdx()));
        if (!form.isScreenMode() && form.hasTable()) {
          GuiCommands.addCommand(GuiEnums.CommandType.UPDATE_TMP_EDITOR_INDEX, form.getGuiObject());
        }
        task.incrementalLocate.setPending(false);
        task.incrementalLocate.setInProgress(false);
        task.incrementalLocate.reset();
        handleInternalEvent(task, 1003);
        if (locateControl.hasPicture()) {
          Picture picture = locateControl.getPicture();
          // The offset counts data characters only; each mask position met moves the caret one
          // further. Example: offset 2 with mask characters at 0 and 3 gives position 4.
          int position = task.incrementalLocate.getOffset();
          // skip the mask characters of the picture
          for (int i = 0; i < position; i++) {
            if (picture.isMaskChar(i)) {
              position++;
            }
          }
          ClientManager.setSelection(locateControl, position, position, position);
        } else if (!form.moveToRow(locateControl, 'N')) {
          handleClose(task);
        }
      }
      ClientContext.getInstance().setInIncrementalLocate(false);
    }
  }

  private void appendLocateChar(Event2 event) {
    Task task = event.getTask();
    if (event.getCode() == 1) {
      Picture picture = event.getControl().getPicture();
      int position = task.incrementalLocate.getOffset() + task.incrementalLocate.buffer.length();
      // Characters past the picture's maximum length are dropped; validateChar returns '\0' for a
      // character the picture rejects.
      if (position < picture.getMaxLength()) {
        char validChar = picture.validateChar(event.getKeyText().charAt(0), position);
        if (validChar != '\0') {
          task.incrementalLocate.buffer.append(validChar);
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
    // Forms that refresh the whole view turn a 294 request into a full 295 refresh.
    if (form.refreshesWholeView() && code == 294) {
      code = 295;
    }
    // A full refresh of a task in mode 'C' without property 201 becomes event 14.
    if (code == 295 && task.getMode() == 'C' && !task.checkProp(201, true)) {
      handleInternalEvent(task, 14);
    } else {
      task.setOriginTask(ClientContext.getInstance().getCurrentTask());
      if (!wasCancelled()) {
        handleInternalEvent(task, 1004);
      }
      if (!wasCancelled() && !task.isStopped() && !task.isAborting()) {
        EventCommand command;
        if (code != 294) {
          if (code == 295 && event.isGuiTriggered() && task.getForm().getGuiObject() != null) {
            GuiCommands.addCommand(GuiEnums.CommandType.SWIPE_REFRESH_START, task.getForm().getGuiObject());
          }
          if (!event.isRefreshWithParams()) {
            // Rows are sent only when the current record is kept in table mode; otherwise 0.
            int rows = event.keepCurrentRecord() && task.isTableMode() ? form.getRowsInPage() : 0;
            command = CommandFactory.createEventCommand(task.getTaskId(), code, dataView.getDvPos(), rows);
          } else {
            int rows = task.isTableMode() ? form.getRowsInPage() : 0;
            command = CommandFactory.createEventCommandWithParams(task.getTaskId(), code, rows, event.getParams(), dataView.getDvPos());
          }
        } else {
          // Code 294 refreshes one record: the current record in screen mode, the record at the
          // current index in table mode, or id 0 with no form.
          int recordId = task.getForm() == null ? 0
              : task.getForm().isScreenMode() ? ((Record) task.getDataView().getCurrentRecord()).getId()
              : ((Record) task.getDataView().getRecordByIndex(task.getDataView().getCurrRecIdx())).getId();
          command = CommandFactory.createRecordRefreshCommand(task.getTaskId(), recordId, dataView.getDvPos());
        }
        // Only a view-wide refresh drops the local data; a single-record refresh keeps it.
        if (code != 294) {
          task.getLocalData().invalidate();
        }
        task.getCommands().add(command);
        if (!wasCancelled() && !task.isStopped() && !task.isAborting()) {
          if (code == 295 && !form.isScreenMode()) {
            dataView.setTopRecIdx(0);
            if (form.hasTable()) {
              form.setSelectedLine(form.recordIndexToDisplayLine(dataView.getTopRecIdx()));
            }
          }
          // Code 293 on a task in mode 'C' moves it to mode 'M' and marks the record modified so
          // the pending refresh is saved.
          if (code == 293 && task.getMode() != 'E' && !task.isReadOnly()) {
            if (task.getMode() == 'C') {
              task.setMode('M');
              ((Record) task.getDataView().getCurrentRecord()).markModified();
            }
            dataView.setRefreshPending(true);
          } else if (code == 294 && task.getMode() != 'E' && !task.isReadOnly()) {
            dataView.setRefreshPending(true);
          }
          handleInternalEvent(task, 1003);
          if (!wasCancelled() && !task.isInExit()) {
            // A descendant of the current task leaves the record with 1004; otherwise event 68
            // runs.
            if (task != ClientContext.getInstance().getCurrentTask() && task.isDescendantOf(ClientContext.getInstance().getCurrentTask())) {
              handleInternalEvent(task, 1004);
            } else {
              handleInternalEvent(task, 68);
            }
          }
        }
        // The swipe refresh is always ended when it was started above, even when the steps in
        // between were skipped.
        if (code == 295 && event.isGuiTriggered() && task.getForm().getGuiObject() != null) {
          GuiCommands.addCommand(GuiEnums.CommandType.VIEW_REFRESH_DONE, task.getForm().getGuiObject());
        }
      }
    }
  }

  private void handleRollback(Task task, CommandsTable commands) {
    task.resetRecordState();
    task.setOriginTask(ClientContext.getInstance().getCurrentTask());
    if (!wasCancelled()) {
      handleInternalEvent(task, 1004);
    }
    if (!wasCancelled()) {
      EventCommand command = CommandFactory.createTaskEventCommand(task.getTaskId(), 31);
      task.getCommands().add(command);
      // Event 1003 is raised only when a transaction was open, state 'T'; after the rollback the
      // state is always 'C'.
      if (task.getTransactionState() == 'T') {
        handleInternalEvent(task, 1003);
      }
      task.setRollbackPending(true);
      task.rollbackTransaction();
      task.setTransactionState('C');
    }
  }

  private void expandTreeNode(Task task, boolean expand, int nodeId) {
    ItemTree tree = task.getForm().getTree();
    if (tree != null) {
      // Children are marked retrieved before the request, so a second expand while waiting does
      // not send a second command.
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
      } else if (expand && tree.hasChildren(nodeId) || !expand) {
        tree.setExpanded(nodeId, expand, true);
      }
    }
  }

  private void processIntEvent(Event2 event, boolean isPostEvent, boolean invalidateLine) {
    Task task = event.getTask();

    // After an abort, only record-exit (1004) and control-exit (1006) events are still handled, so
    // state can be restored.
    if (aborted && event.getCode() != 1004 && event.getCode() != 1006)
      return;

    if (event.getType() == 'I') {
      DataView dv = (DataView) task.getDataView();
      Record rec = dv.getCurrRec();

      FormControl control = event.getControl();
      switch (event.getCode()) {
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

          // A pending skip request is consumed once and the whole record exit is skipped.
          if (task.isSkipExit()) {
            task.setSkipExit(false);
            return;
          }

          task.setInRecordExit(false);

          if (aborted) {
            if (rec.getMode() == EditMode.DELETE)
              rec.resetUpdateFlags();

            // A committed transaction, state 'C', needs no refocus; otherwise focus returns to the
            // window's control or the task's control.
            if (task.getTransactionState() != 'C') {
              FormControl ctrl = (FormControl) currentWindow();
              if (ctrl == null)
                ctrl = (FormControl) task.getCurrentControl();
              setStopExecution(false);
              setCurrentWindow(null);
              // bring the focus back to the control
              if (ctrl != null) {
                task.setLevel('R');
                handleControlEvent(ctrl, 1005);
              }
              setStopExecution(true);
            }
            return;
          }

          if (rec != null) {
            boolean isRecordChanged = rec.isModified();

            if (!aborted && rec.isNewLine()) {
              ((GridForm) task.getForm()).refreshTable();
              rec.setNewLine(false);
            }

            // check if record was deleted
            boolean isRecDeleted = rec.getMode() == EditMode.DELETE;
            boolean shouldPrefixRecord = task.checkProp(206, false);

            // Deleted records in mode 'D', or changed records not yet updated (or any record when
            // property 206 is set), are backed up and marked UPDATE.
            if (isRecDeleted && task.getMode() == 'D' || !isRecDeleted && !rec.isUpdated() && (isRecordChanged || shouldPrefixRecord)) {
              rec.setMode(EditMode.UPDATE);

              dv.backupCurrentRecord();
              dv.setChanged(true);
              if (isRecordChanged && task.getMode() == 'E' && rec.isExisting()
                  && !ClientContext.getInstance().getEnvironment().isLocalTask(task.getTaskTag())) {
                dv.syncRecord(true, false);
                ClientManager.writeMessage(task, ErrorCodes.UPDATE_EXISTING_RECORD, false);
                ((GridForm) task.getForm()).refreshDisplay('C');
              }
            }

            if (!isExecutionStopped(task) && (!task.isAborting()
                || MGDataManager.getInstance().getTaskById(task.getTaskId()) != null)) {
              if (isRecDeleted && task.getMode() != 'D') {
                task.getControlsList().refresh();
              } else {
                exitTreeRename(task, event.getSourceControl());
              }
            }

            if (!task.checkState('P') && !task.isAborting() && (rec.getMode() == EditMode.DELETE
                && task.getMode() == 'D' || rec.getMode() != EditMode.DELETE)
                && task.hasTrigger("A")) {
              task.evaluateRules(true, false, false);
            }
          }
          break;
        case 1005:
          if (isPostEvent) {
            // A control off the focused form, or one that can neither take focus nor be parked on,
            // is only recorded as focused and gets no full setup.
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
            ClientManager.setLastFocused(null);
            control.updateValue(control, control.getDisplayValue(false), true);
            setCurrentWindow(null);
            ClientManager.refreshControl(control);
            ClientContext.getInstance().setFocusedControl(control);
            task.setFocusSet(false);
            task.setFlowMode(RowNavigation.FlowMode.NONE);
            onControlFocused(control, true);
          }
          break;

        case 1006:
          if (!wasCancelled()) {
            control.setChanged(false);
            if (control.isEditControl() || control.isComboControl() || control.isRichEdit()) {
              // The value is restored only when no other control holds focus.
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

          if (isPostEvent) {
            // A cancelled exit keeps the control in focus and skips all post-exit cleanup.
            if (wasCancelled()) {
              control.setInFocus(true);
              return;
            }

            currentControl2 = null;
            Field currDataviewField = (Field) control.getField();
            if (currDataviewField != null && (control.getType() == GuiEnums.ControlType.CTRL_TYPE_TEXT
                || control.getType() == GuiEnums.ControlType.CTRL_TYPE_TREE))
              currDataviewField.restoreValue();

            ActionHelper.getInstance().resetControl(control);
            task.setLevel('R');

            control.setValidated(false);

            if (task.hasTrigger("I"))
              task.evaluateRules(true, false, false);
          }
          break;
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
          // An empty data view is handed to the task instead of being deleted; sendDelete is true
          // so no confirmation is asked.
          if (task.getDataView().isEmptyDataView()) {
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
    boolean isCancel = false;
    // Codes 14 and 13 are cancel events; isInCancel is set for their processing and always cleared
    // in finally.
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

}
