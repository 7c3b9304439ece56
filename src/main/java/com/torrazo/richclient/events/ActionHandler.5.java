package com.torrazo.richclient.events;

import android.util.SparseArray;
import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.ClientContext;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.richclient.ControlUtils;
import com.torrazo.richclient.EditState;
import com.torrazo.richclient.commands.client.ClientCommand;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.ExecMenuCommand;
import com.torrazo.richclient.commands.client.RollbackEventCommand;
import com.torrazo.richclient.data.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.monitor.FlowMonitorQueue;
import com.torrazo.richclient.monitor.WaitingHeapQueue;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.argument.Operation;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.RowNavigation;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.Manager;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.editor.EditReturnCode;
import com.torrazo.unipaas.management.data.ViewMode;
import com.torrazo.unipaas.management.events.EventsManager;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.HelpItem;
import com.torrazo.unipaas.management.gui.help.UrlHelp;
import com.torrazo.unipaas.util.GuiLog;
import com.torrazo.util.DataTypes;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.Logger;
import java.util.Stack;

public class ActionHandler implements EventsManager {

   private Field context;

   private boolean busy = false;
   private boolean active = false;
   private boolean locked = false;
   private boolean closing = false;
   private boolean aborted = false;
   private boolean suspended = false;
   // raised while a sort/locate refresh is running, so that the fast navigation settings are kept
   private boolean inSortRefresh = false;
   private boolean commit = false;

   private Task currentRecord = null;
   private Stack commandStack = new Stack<>();

   private WaitingHeapQueue commandQueue = new WaitingHeapQueue();

   private FormControl currentControl2;

   private enum TransMode {
      NONE(' '), 
      TRANS('T');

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

      TransMode(int code) {
         this.code = code;
         getByCode().put(code, this);
      }
   }

   /**
    * Handles a single runtime event: internal events, out of sequence commands and menu events.
    */
   private void processCommand(RunTimeEvent event) {
      final Task task = event.getTask();
      MGData mgData = task.getMgData();
      GridForm gridForm = (GridForm) task.getForm();
      FormControl formControl = event.getControl();
      ClientBase clientBase = task.getClient();

      // event handling aborted, continue to next event
      if (aborted)
         return;

      // A 'U' event is wrapped in a new RunTimeEvent built from its user event, so the rest of the
      // method sees the wrapped event instead of the original.
      RunTimeEvent currEvent;
      if (event.getType() == 'U') {
         currEvent = new RunTimeEvent(event.getUserEvent(), event);
      } else {
         currEvent = event;
      }

      try {
         // The pushed event stays on the stack for the whole dispatch, including nested
         // handleEvent calls, until the finally block pops it.
         pushRtEvent(currEvent);

         if (currEvent.getType() == 'S') {
            // Execute select and handle any result returned by select
            int res = executeSelect(task, currEvent.getSelectArgument(), true);

            // A non-zero select result replaces the event with a copy carrying that internal code
            // and no argument list, so the copy is dispatched as the returned action instead of
            // the select.
            if (res != 0) {
               // override the returned result
               currEvent = new RunTimeEvent(currEvent, currEvent);
               currEvent.setInternalCode(res);
               currEvent.setArgList((ArgumentList) null);
            }
         }

         char eventType = currEvent.getType();
         // Internal actions run only when the event is not consumed, the action is allowed and
         // handling is not suspended; otherwise the event falls through to the 'O' and 'M' checks.
         if (eventType == 'I' && !currEvent.isConsumed() && isActionAllowed(currEvent.getInternalCode())
               && !suspended) {
            EditState editState = mgData.getEditState();
            DataView dataView = (DataView) task.getDataView();
            Record rec = dataView.getCurrentRecord();
            int actionCode = currEvent.getInternalCode();

            // Cases that return skip notifyActionDone; only cases that break (the no-op group and
            // the editing group) reach the notification after the switch.
            switch (actionCode) {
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
                  // Editing actions are applied only when the task has a form and a parked
                  // control; otherwise the action is ignored but still notified as done.
                  if (gridForm != null && task.getLastParkedControl() != null) {
                     // Actions 1 and 60 on a non-table alpha, unicode or numeric control in 'E'
                     // mode, with property 486 set and no edit mark, go to handleTextEditing and
                     // skip both the mask editor and the done notification.
                     if ((actionCode == 1 || actionCode == 60) && task.getMode() == 'E' && !formControl.isInTable()
                           && task.checkProp(486, false)
                           && (formControl.getStorageType() == DataTypes.Storage.ALPHA
                                 || formControl.getStorageType() == DataTypes.Storage.UNICODE
                                 || formControl.getStorageType() == DataTypes.Storage.NUMERIC)
                           && currEvent.getEditMark() == null) {
                        handleTextEditing(currEvent);
                        return;
                     }
                     // Action 410 edits the event's control; every other editing action edits the
                     // last parked control.
                     ControlBase editControl = actionCode == 410 ? formControl : task.getLastParkedControl();
                     EditReturnCode editResult = Manager.textMaskEditor.processAction(editControl, actionCode,
                           currEvent.getEditValue(), currEvent.getEditMark());
                     onEditAction(formControl, actionCode);
                     // On autoskip the mask editor has filled the field, so the cursor is moved on
                     // with internal event 63.
                     if (editResult == EditReturnCode.EDIT_AUTOSKIP) {
                        handleInternalEventWithTask(task, 63);
                     } else if (editResult == EditReturnCode.EDIT_RESTART && formControl != null) {
                        formControl.restartEdit();
                     }
                  }
                  break;

               case 13: {
                  // Action 13 is re-raised as a copy of the event with code 14, so it follows the
                  // full exit path of action 14.
                  RunTimeEvent exitEvent = new RunTimeEvent(currEvent, currEvent);
                  exitEvent.setInternalCode(14);
                  handleEvent(exitEvent);
                  return;
               }

               // A subform exits by ending the first task of the current MGData instead of the
               // subform task itself.
               case 14:
                  (task.isSubform() ? MGDataManager.getInstance().getCurrentMgData().getFirstTask() : task)
                        .endTask(currEvent.isReversibleExit(), false, currEvent.isExitByError());
                  return;

               case 18:
               case 242:
                  // This case reads formControl without a null check, so actions 18 and 242 expect
                  // a control on the event.
                  if (formControl.getType() == GuiEnums.ControlType.CTRL_TYPE_BUTTON) {
                     RunTimeEvent buttonEvent = new RunTimeEvent(formControl);
                     if (formControl.getRaiseEvent() != null) {
                        buttonEvent.setEventFrom(formControl.getRaiseEvent());
                     }
                     // A button whose raised event resolves to type 'N' raises nothing, but the
                     // method still returns.
                     if ('N' != buttonEvent.getType()) {
                        // For an immediate-action button, action 34 is enabled on the button
                        // event's task before the event is handled.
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
                  // A tab control turns the action into control event 34; a radio control only
                  // refreshes itself.
                  if (formControl.getType() == GuiEnums.ControlType.CTRL_TYPE_TAB) {
                     triggerControlEvent(formControl, 34);
                     return;
                  }
                  if (formControl.getType() == GuiEnums.ControlType.CTRL_TYPE_RADIO) {
                     formControl.refreshRadio();
                  }
                  return;

               case 24:
                  // The event command is addressed to the first task of the current MGData, not to
                  // the event's task.
                  editState.addCommand(CommandFactory.createEventCommand(
                        MGDataManager.getInstance().getCurrentMgData().getFirstTask().getTaskTag(), 340));
                  clientBase.execute(ClientBase.TaskCommandMode.TASKS_AND_COMMANDS);
                  return;

               case 28:
                  MGDataManager.getInstance().getCurrentMgData().getFirstTask()
                        .endTask(currEvent.isReversibleExit(), false, false);
                  return;

               // Enter record in modify mode
               case 30: {
                  // Modify mode is entered only if the task is already in 'M' or property 475
                  // allows a mode change.
                  if (task.getMode() != 'M' && !task.getProp(475).getValueBoolean())
                     return;

                  // The current mode is saved first, so getOriginalMode returns the mode held
                  // before this switch.
                  task.saveCurrentMode();
                  char prevMode = task.getOriginalMode();
                  // Internal event 1004 runs before the switch; if it stops execution, the task
                  // stays in its old mode.
                  handleInternalEventWithTask(task, 1004);
                  if (!isStopExecution()) {
                     task.setMode('M');
                     // Coming from any mode other than 'C', the record is forced to refresh
                     // through event 1003.
                     if (prevMode != 'C') {
                        dataView.setForceRefresh(true);
                        handleInternalEventWithTask(task, 1003);
                        if (formControl != null)
                           formControl.refreshDisplay();
                     } else {
                        // Coming from 'C', both suffixes are skipped while event 295 runs, then
                        // turned back on so later events run them again.
                        task.setSkipRecordSuffix(true);
                        task.setSkipControlSuffix(true);
                        handleInternalEventWithTask(task, 295);
                        if (formControl != null)
                           formControl.refreshDisplay();

                        task.setSkipRecordSuffix(false);
                        task.setSkipControlSuffix(false);

                        // A record that is still unchanged and not an insert takes the requested
                        // mode; otherwise the task stays in 'C'.
                        if (!dataView.hasChanges() && dataView.getCurrentRecord().getMode() != ViewMode.INSERT) {
                           task.setMode('M');
                        } else {
                           task.setMode('C');
                        }
                        // This reads gridForm without a null check, so the path expects a form.
                        gridForm.setModeIndicator('C');
                     }

                     task.setRequestedMode('M');
                     task.applyModeChange();
                  }
                  return;
               }

               case 31:
                  if ((task.getMode() != 'C') && !task.getProp(475).getValueBoolean())
                     return;

                  executeCancel(task, editState);
                  return;

               // Enter record in edit mode
               case 32: {
                  // Edit mode also needs the task not blocked, unlike modify mode above.
                  if ((task.getMode() != 'E' && !task.getProp(475).getValueBoolean()) || task.isBlocked())
                     return;

                  task.saveCurrentMode();
                  char prevMode = task.getOriginalMode();
                  handleInternalEventWithTask(task, 1004);
                  if (!isStopExecution()) {
                     task.setMode('E');

                     if (prevMode != 'C') {
                        dataView.setForceRefresh(true);
                        handleInternalEventWithTask(task, 1003);
                        if (formControl != null)
                           formControl.refreshDisplay();
                        // Only edit mode sets the 'F' indicator on this path; the modify-mode path
                        // leaves the indicator unchanged.
                        gridForm.setModeIndicator('F');
                     } else {
                        task.setSkipRecordSuffix(true);
                        task.setSkipControlSuffix(true);
                        handleInternalEventWithTask(task, 295);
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

               case 33:
                  handleEditCommand(currEvent, task, gridForm, formControl, rec, true);
                  return;

               case 34:
                  refreshControl(formControl, false);
                  return;

               case 35: {
                  FormControl lastFocusedControl = ControlUtils.getLastFocusedControl(task.getMgData().getId());
                  if (lastFocusedControl != null) {
                     lastFocusedControl.setValueChanged(false);
                  }
                  return;
               }

               case 36:
                  // The task returns whatever handleEditAction reports.
                  if (handleEditAction(currEvent, task, dataView, rec, false))
                     return;
                  return;

               case 42:
                  // Without property 200 the action is ignored.
                  if (!task.checkProp(200, false))
                     return;
                  // The in-stop flag is cleared in finally, so a failure inside event 1004 cannot
                  // leave the task marked as stopping.
                  try {
                     task.setInStopProcess(true);
                     handleInternalEventWithTask(task, 1004);
                  } finally {
                     task.setInStopProcess(false);
                  }
                  // The task exits through event 14 only if event handling was not aborted while
                  // event 1004 ran.
                  if (!aborted) {
                     handleInternalEventWithTask(task, 14);
                  }
                  return;

               case 62:
                  if (gridForm != null) {
                     // Step navigation sets the context flag, the navigation mode and the
                     // direction only around moveToRow, then clears all three to NONE or false,
                     // not to their earlier values.
                     ClientContext.getInstance().setInStepNavigation(true);
                     task.setNavigationMode(RowNavigation.NavigationMode.STEP);
                     task.setDirection(RowNavigation.FlowDirection.BACK);
                     gridForm.moveToRow(null, 'P');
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
                     gridForm.moveToRow(null, 'N');
                     task.setNavigationMode(RowNavigation.NavigationMode.NONE);
                     task.setDirection(RowNavigation.FlowDirection.NONE);
                     ClientContext.getInstance().setInStepNavigation(false);
                  }
                  return;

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

               // Fast navigation to the first row saves the mode and direction and puts them back
               // afterwards, unlike step navigation, which resets them to NONE.
               case 68:
                  if (gridForm != null) {
                     RowNavigation.NavigationMode prevNavigationMode = task.getNavigationMode();
                     RowNavigation.FlowDirection prevDirection = task.getDirection();
                     // During a sort refresh the current navigation settings are left alone, so
                     // the refresh's own settings survive the jump.
                     if (!inSortRefresh) {
                        task.setNavigationMode(RowNavigation.NavigationMode.FAST);
                        task.setDirection(RowNavigation.FlowDirection.BACK);
                     }
                     gridForm.moveToRow(null, 'B');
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
                     gridForm.moveToRow(null, 'E');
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

               case 75:
                  if (gridForm != null)
                     gridForm.moveToControl(formControl, 'N');
                  return;

               case 77:
                  if (gridForm != null) {
                     gridForm.refresh();
                     FormControl tableControl = (FormControl) gridForm.getTableControl();
                     if (tableControl != null) {
                        GuiCommands.add(GuiEnums.CommandType.REFRESH_TABLE, tableControl, 0, false);
                     }
                  }
                  // After the refresh the cursor moves on with event 63 even when there is no
                  // form.
                  handleInternalEventWithTask(task, 63);
                  return;

               case 156: {
                  String helpIndex;
                  if (formControl != null) {
                     helpIndex = getHelpIndex(formControl);
                  } else {
                     // This reads gridForm without a null check when there is no control; the
                     // MODAL lookup below does the same.
                     helpIndex = gridForm.getHelpIndex();
                  }
                  if (helpIndex != null) {
                     boolean modal = gridForm.getFormWindow().getWindowType() == GuiEnums.WindowType.MODAL;
                     // The help index must be a decimal integer string; Integer.parseInt throws
                     // NumberFormatException otherwise.
                     HelpItem helpItem = task.getHelpItem(Integer.parseInt(helpIndex));
                     // Only URL help items are shown; other help types are ignored.
                     switch (helpItem.getType()) {
                        case HLP_TYP_URL: {
                           String url = ((UrlHelp) helpItem).url;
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

               case 165:
                  handleInternalEventWithTask(task, 1004);
                  if (!isStopExecution()) {
                     ClientCommand command = CommandFactory.createEventCommand(task.getTaskTag(), actionCode);
                     // The data view content is invalidated before the command is queued, so the
                     // refresh through event 1003 reloads from the new result.
                     task.getDataViewContent().invalidate();
                     task.getCommandsQueue().addCommand(command);
                     // For tables that are not simple, the view goes back to the top, and a shown
                     // temporary editor is moved to the current record's visible line.
                     if (!gridForm.isSimpleTable()) {
                        dataView.setTopRecordIndex(0);
                        if (gridForm.isTmpEditorShown()) {
                           gridForm.setTmpEditorIndex(gridForm.getVisibleLine(dataView.getCurrentRecordIndex()));
                           GuiCommands.add(GuiEnums.CommandType.UPDATE_TMP_EDITOR_INDEX, gridForm.getTableControl());
                        }
                     }
                     handleInternalEventWithTask(task, 1003);
                     if (formControl != null) {
                        formControl.refreshDisplay();
                     }
                  }
                  return;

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

               case 189:
               case 413:
                  handleZoom(task, formControl);
                  return;

               case 209:
                  if (context != null && context.hasPendingChanges()) {
                     // The field's original value is written back, and the table is redrawn before
                     // the cursor moves on with event 63.
                     context.setValue(context.getOriginalValue(), true, true, true, false);
                     context.updateDisplay();
                     FormControl tableControl = (FormControl) gridForm.getTableControl();
                     if (tableControl != null) {
                        GuiCommands.add(GuiEnums.CommandType.REFRESH_TABLE, tableControl, 0, false);
                     }
                     handleInternalEventWithTask(task, 63);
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

               case 245:
                  if (ClientContext.getInstance().getEnvironment().isSpecialTaskClosing()) {
                     activateTask((Task) task.getTopForm().getTask(), null, false);
                  }
                  return;

               case 255:
                  formControl.applyBullets();
                  return;

               case 256:
                  formControl.setAlignment(GuiEnums.Alignment.LEFT);
                  return;

               case 257:
                  formControl.setAlignment(GuiEnums.Alignment.RIGHT);
                  return;

               case 258:
                  formControl.setAlignment(GuiEnums.Alignment.CENTER);
                  return;

               // sort the data view by a column or by the given arguments
               case 268:
               case 585: {
                  // Column sort (268) needs a control bound to a field; argument sort (585) does
                  // not.
                  if (actionCode != 585 && formControl.getField() == null) {
                     return;
                  }
                  Task lastFocusedTask = ClientContext.getInstance().getLastFocusedTask();
                  FormControl lastFocusedControl = ControlUtils.getLastFocusedControl(ControlUtils.getCurrentMgdId());
                  if (lastFocusedControl != null) {
                     // The focused control is left first through event 1006; a stop there cancels
                     // the transfer, the record suffix and the sort.
                     handleInternalEventWithControl(lastFocusedControl, 1006);
                  }
                  if (!isStopExecution()) {
                     task.transferFocus(lastFocusedTask);
                  }
                  // The record suffix (1004) runs only when the task is not already at task level
                  // 'T'.
                  if (!isStopExecution() && task.getLevel() != 'T') {
                     handleInternalEventWithTask(task, 1004);
                  }
                  if (!isStopExecution()) {
                     task.getDataViewContent().invalidate();
                     ClientCommand command;
                     if (actionCode == 585) {
                        if (((GridForm) task.getForm()).isTmpEditorShown()) {
                           gridForm.setRefreshRequired(true);
                        }
                        command = CommandFactory.createSortDataViewCommand(task.getTaskTag(),
                              ((DataView) task.getDataView()).getPosition(), currEvent.getArgList());
                     } else {
                        GuiCommands.add(GuiEnums.CommandType.CHANGE_COLUMN_SORT_MARK, currEvent.getControl(),
                              currEvent.getDirection(), false);
                        command = CommandFactory.createColumnSortCommand(task.getTaskTag(), currEvent.getDirection(),
                              formControl.getColumnIndex(), formControl.getField().getId(),
                              ((DataView) task.getDataView()).getPosition());
                     }
                     task.getCommandsQueue().addCommand(command);
                     dataView.setTopRecordIndex(0);
                     gridForm.setTmpEditorIndex(0);
                     // The flag is raised only across the refresh, so cases 68 and 69 keep the
                     // refresh's navigation settings; it is not reset if the refresh throws.
                     inSortRefresh = true;
                     // If the focused task is not under this task, the refresh jumps to the first
                     // row; otherwise the view is refreshed in place and focus returns to the
                     // focused task.
                     if (!task.isAncestorOf(ClientContext.getInstance().getLastFocusedTask())) {
                        handleInternalEventWithTask(task, 68);
                     } else {
                        handleInternalEventWithTask(task, 1003);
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

               case 293:
               case 294:
               case 295:
                  handleSelection(currEvent);
                  return;

               case 301: {
                  GuiEnums.ControlType controlType = formControl.getType();
                  if (controlType != GuiEnums.ControlType.CTRL_TYPE_TABLE
                        && controlType != GuiEnums.ControlType.CTRL_TYPE_LABEL
                        && controlType != GuiEnums.ControlType.CTRL_TYPE_IMAGE
                        && controlType != GuiEnums.ControlType.CTRL_TYPE_TREE) {
                     // A click raises control event 42 if it is enabled, otherwise 34; if neither
                     // is enabled, nothing is raised.
                     int controlEvent = 0;
                     if (formControl.getTask().getActionManager().isEnabled(42)) {
                        controlEvent = 42;
                     } else if (formControl.getTask().getActionManager().isEnabled(34)) {
                        controlEvent = 34;
                     }
                     if (controlEvent != 0) {
                        triggerControlEvent(formControl, controlEvent);
                     }
                  }
                  return;
               }

               case 378:
               case 379:
                  if (gridForm != null && gridForm.getTable() != null) {
                     boolean guiTriggered = currEvent.isGuiTriggered();
                     // Code 378 turns row editing on and 379 turns it off, on the event's display
                     // line when the GUI triggered it.
                     setRowEditing(task, currEvent.getInternalCode() == 378,
                           guiTriggered ? currEvent.getDisplayLine() : gridForm.getDisplayLine());
                  }
                  return;

               case 380:
                  // Action 380 needs a table; with one it runs the code of case 37 below.
                  if (gridForm == null || gridForm.getTable() == null) {
                     return;
                  }
                  // falls through: leave the record like case 37

               // leave the current record
               case 37:
                  // A frozen view cannot leave a table row and reports an illegal table operation;
                  // without a table the record is cancelled instead.
                  if (task.getDataView().isFrozen()) {
                     if (gridForm.getTable() != null) {
                        handleInternalEventWithTask(task, ErrorCodes.ILLEGAL_TABLE_OPERATION);
                        return;
                     }
                     executeCancel(task, editState);
                     return;
                  }
                  // not a reentrant call to leave record
                  if (task.isInLeaveRecord()) {
                     return;
                  }

                  // The flag blocks reentrant calls and is cleared in finally on every early
                  // return.
                  task.setInLeaveRecord(true);
                  try {
                     // At control level the parked control is left first, moving forward; a stop
                     // there keeps the record.
                     if (task.getLevel() == 'C') {
                        task.setDirection(RowNavigation.FlowDirection.FORE);
                        handleInternalEventWithControl(task.getLastParkedControl(), 1006);
                        task.setDirection(RowNavigation.FlowDirection.NONE);
                        if (isStopExecution()) {
                           return;
                        }
                     }

                     boolean valueState;
                     // An unchanged record in 'C' mode without property 206 drops to task level
                     // 'T' and goes back to the first row instead of leaving normally.
                     if (task.getMode() == 'C' && rec != null && !rec.isModified()) {
                        if (!task.checkProp(206, false)) {
                           task.setLevel('T');
                           handleInternalEventWithTask(task, 1003);

                           if (!isStopExecution() && gridForm != null) {
                              task.setLastParkedControl(null);
                              gridForm.moveToRow(null, 'B');
                           }
                           return;
                        }
                        handleInternalEventWithTask(task, 1004);
                        if (isStopExecution() || task.isStopped()) {
                           return;
                        }
                        valueState = false;
                     } else {
                        valueState = true;
                     }

                     // leaveRecord() may change the value state
                     Ref<Boolean> refValueState = new Ref<>(valueState);
                     // A true result from leaveRecord means handling ended inside it.
                     if (leaveRecord(task, refValueState)) {
                        return;
                     }
                     boolean newValueState = refValueState.value;

                     if (((GridForm) task.getForm()).getCurrentRecord(false) != null || !task.isEmpty()) {
                        if (gridForm != null) {
                           int leavingCtrlIndex;
                           int leavingCtrlLineNumber;
                           if (gridForm.getTable() != null) {
                              // For 380 the form's display line is used directly as the record
                              // index and the line number is 0; otherwise the display line is
                              // mapped to a record index.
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

                           // The display is not updated after leaving while a 'C' mode task is
                           // still inserting.
                           if ((task.getMode() != 'C') || !task.isInInsertProcess())
                              gridForm.updateDisplayAfterLeave(newValueState, leavingCtrlIndex, leavingCtrlLineNumber);
                        }
                        selectNextRecord(task, gridForm, true);
                     }
                     // Enter on empty record
                     if ((task.getLastParkedControl() == null) && task.isEmpty()) {
                        handleInternalEventWithTask(task, ErrorCodes.EMPTY_RECORD_ENTRY);
                     }
                  } finally {
                     task.setInLeaveRecord(false);
                  }
                  return;

               case 382: {
                  // This reads gridForm without a null check, so action 382 expects a form.
                  FormControl focusedControl = (FormControl) gridForm.getFocusedControl();
                  if (focusedControl != null && focusedControl.isZoomable()) {
                     handleZoom(task, formControl);
                     return;
                  }
                  if (focusedControl != null && focusedControl.isInTable()) {
                     focusedControl.setTmpEditorShown(true);
                     focusedControl.setRefreshNeeded(true);
                     GuiCommands.add(GuiEnums.CommandType.SHOW_TMP_EDITOR, focusedControl, gridForm.getDisplayLine(), 0);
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

               case 387:
                  // Local changes are rolled back before the rollback command runs.
                  task.getDataManager().rollbackLocalChanges(task);
                  executeRollback(task, editState, RollbackEventCommand.RollbackType.ROLLBACK);
                  return;

               case 393:
                  handleInternalEventWithTask(task, 393);
                  return;

               case 420:
                  editState.addCommand(CommandFactory.createEventCommand(task.getTaskTag(), actionCode));
                  ClientManager.getClientForTask(task).execute(ClientBase.TaskCommandMode.TASKS_AND_COMMANDS);
                  return;

               case 432:
                  // With one argument, the named subform is toggled: it is opened if it has no
                  // task and its type is not NONE, otherwise its task is closed.
                  if (currEvent.getArgList() != null && currEvent.getArgList().getCount() == 1) {
                     String subformName = currEvent.getArgList().getArgValue(0, DataTypes.Storage.ALPHA, 0);
                     if (subformName == null) {
                        return;
                     }
                     // look for the subform in the task and its parents of the same MGData
                     for (Task current = task; current.getForm() != null
                           && current.getMgdId() == task.getMgdId(); current = current.getParent()) {
                        FormControl subform = (FormControl) current.getForm().getControlByName(subformName,
                              GuiEnums.ControlType.CTRL_TYPE_SUBFORM);
                        if (subform != null) {
                           Task subformTask = subform.getSubformTask();
                           if (subformTask == null) {
                              if (GuiEnums.SubformType.fromInt(subform.getProp(156).getValueInt())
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
                  // With two arguments, the second names a task tag; the first ancestor on the
                  // parent chain with that tag is closed by its parent.
                  if (currEvent.getArgList() != null && currEvent.getArgList().getCount() == 2) {
                     String taskTag = currEvent.getArgList().getArgValue(1, DataTypes.Storage.NUMERIC, 0);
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

               case 459:
                  handleTableEvent(gridForm, currEvent);
                  return;

               case 545:
                  openSubform(task, currEvent.getControl());
                  return;

               case 555:
                  if (ClientContext.getInstance().getEnvironment().isSpecialTaskClosing()) {
                     activateTask((Task) task.getTopForm().getTask(), null, false);
                  }
                  // A GUI-triggered column event is re-raised as sort action 268 on the column, in
                  // the event's direction.
                  if (!isStopExecution() && currEvent.isGuiTriggered() && formControl.hasColumn()) {
                     FormControl column = (FormControl) formControl.getColumn();
                     if (column != null) {
                        RunTimeEvent sortEvent = new RunTimeEvent(column, currEvent.getDirection(), 0);
                        sortEvent.setInternalCode(268);
                        ClientContext.getInstance().getEventsManager().handleEvent(sortEvent);
                     }
                  }
                  return;

               case 564:
                  if (formControl != null) {
                     GuiCommands.add(GuiEnums.CommandType.PROCESS_PRESS_EVENT, formControl,
                           currEvent.getDisplayLine(), 0);
                     return;
                  }
                  GuiCommands.add(GuiEnums.CommandType.PROCESS_PRESS_EVENT, gridForm, 0, 0);
                  return;

               case 572: {
                  handleInternalEventWithControl(formControl, 1006);
                  // Action 42 is enabled only for this synthetic click and restored afterwards,
                  // between the leave (1006) and enter (1005) events of the control.
                  boolean wasEnabled = task.getActionManager().isEnabled(42);
                  if (!wasEnabled) {
                     task.getActionManager().enable(42, true);
                  }
                  RunTimeEvent clickEvent = new RunTimeEvent(formControl, 0);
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

               default:
                  return;
            }

            if (formControl != null) {
               formControl.notifyActionDone(actionCode);
            }
            return;
         }

         // An out-of-sequence command is only written to the flow monitor and the log; nothing is
         // executed.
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
            GridForm waitingForm = (GridForm) Manager.getWaitingForm();
            Task menuEventTask;
            if (currEvent.isMainProgMenu()) {
               menuEventTask = (Task) waitingForm.getTask();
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
               ArgumentList argList = new ArgumentList();
               argList.fill(currEvent.getMenuArgs(), currEvent.getTask().getComponentIndex());
               Operation.startParallelProgram(currEvent.getTask(), currEvent.menuProgram, argList,
                     currEvent.getMenuPrompt(), currEvent.menuDescription);
               return;
            }

            boolean switchedToOriginalData = false;
            // For a main-program menu with property 496 on the waiting form's task, the filtered
            // MGData becomes current while the task is activated, and is swapped back if the
            // original data did not stay active.
            if (currEvent.isMainProgMenu()) {
               MGData originalMgData = MGDataManager.getInstance().getCurrentMgData();
               if (waitingForm.getTask().checkProp(496, false)) {
                  MGData filteredMgData = ((Task) waitingForm.getTask()).getMgData();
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

            if (!isStopExecution()) {
               int saveActiveDataIndex = MGDataManager.getInstance().getCurrentMgData().getId();
               if (switchedToOriginalData) {
                  MGDataManager.getInstance().setCurrentIndex(saveActiveDataIndex);
               }
               menuEventTask.getMgData().getEditState().addCommand(menuCmd);
               requestAppContext.execute(ClientBase.TaskCommandMode.TASKS_AND_COMMANDS);
               if (switchedToOriginalData) {
                  if (!isStopExecution()) {
                     // After the command runs, the previous index is restored if it changed; if
                     // execution was stopped, the menu task exits through event 14 instead.
                     if (MGDataManager.getInstance().getCurrentIndex() != saveActiveDataIndex) {
                        MGDataManager.getInstance().setCurrentIndex(MGDataManager.getInstance().getPrevIndex());
                     }
                     return;
                  }
                  handleInternalEventWithTask(menuEventTask, 14);
               }
            }
         }
         return;
      } finally {
         popRtEvent();
      }
   }

}
