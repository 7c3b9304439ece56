package com.torrazo.richclient.events;

import android.util.SparseArray;
import com.torrazo.richclient.ActionHelper;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.WindowOpener;
import com.torrazo.richclient.argument.ArgumentEntry;
import com.torrazo.richclient.argument.ArgumentFrame;
import com.torrazo.richclient.argument.Operation;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.datacache.commands.UpdateKind;
import com.torrazo.richclient.events.EventModes.InteractionMode;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.runtime.TaskList;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.KeyboardItem;
import com.torrazo.unipaas.gui.MenuItemType;
import com.torrazo.unipaas.management.data.RecordOperation;
import com.torrazo.unipaas.management.events.EventSink;
import com.torrazo.unipaas.management.gui.EventItem;
import com.torrazo.unipaas.management.gui.ExecuteItem;
import com.torrazo.unipaas.management.gui.MenuItem2;
import com.torrazo.unipaas.management.gui.ProgramItem;
import com.torrazo.unipaas.management.task.TaskInfo;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Event sink that turns keys into actions and tracks the interaction mode. It keeps two stacks
 * that pushState and popState always change together: committed argument frames, and pending
 * frames that sit beside them (null until the first pending change).
 */
public class ActionHandler implements EventSink {
  private InteractionMode m_interactionMode = InteractionMode.ALL;

  private Task m_currTask = null;
  private Stack m_committedStates = new Stack();
  private Stack m_parentStack;

  // Translating key to an action.
  // The menus are checked first, then the key map of the task.
  public final int resolveKeyAction(Task currTask, KeyboardItem keyInfo, boolean isGridControl) {
    int action = 0;
    MenuItem2 menuItem = null;
    GridForm currForm;
    Task tmpTask;


    if (keyInfo == null) // if we cannot resolve the key --> return
      return action;

    // Menus are searched only for grid controls. For a non-modal active form the parent form's
    // menu is searched; if nothing matches there, the focused control's own menu is used.
    if (isGridControl && keyInfo.getEventType() != 1) {
      currForm = (GridForm) currTask.getActiveForm();
      if (currForm != null && currForm.getWindowType() != GuiEnums.WindowType.MODAL)
        currForm = (GridForm) currForm.getParentForm();

      tmpTask = currTask;

      if (currForm != null) {
        menuItem = currForm.findMenuItem(keyInfo, GuiEnums.MenuStyle.MENU_STYLE_PULLDOWN);
        tmpTask = (Task) currForm.getTask();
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

        // A menu item that is not an EventItem consumes the key: its window or panel is already
        // open, so no action is returned.
        if (!(menuItem instanceof EventItem))
          return 0;
      }
    }

    // Event type 1 maps straight to action 1 without consulting the key map.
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
            // The item's key states must be a subset of the current ones. With modifier 0b101,
            // states 0b100 match (0b101 | 0b100 == 0b101), but states 0b010 do not.
            if (modifier == (temp.getStates() | modifier)) {
              newPriority = currTask.getActionManager().getPriority(event);
              // The comparison is strict and priority starts at 0. So among equal priorities the
              // first item in the list wins, and an event whose priority is 0 or below is never
              // chosen here.
              if (newPriority > priority) {
                if (event == 14 && keyInfo.getKeyCode() == 27) {
                  GridForm currGridForm = (GridForm) currTask.getForm();
                  // skip this event while a non-dialog form is selecting in its table
                  if (currGridForm != null && !currGridForm.isDialog() && currGridForm.getTable().isSelecting()) {
                    // Skipping leaves priority unchanged, so a later item with a lower priority
                    // can still be taken.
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

    // Fallbacks are tried in order: an internal-event menu item opens its dialog and still returns
    // 0, then the key's own event type, then key code 45 with no modifier and no states gives
    // 2011.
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
    // peek throws EmptyStackException if no state has been pushed.
    return (ArgumentFrame) m_committedStates.peek();
  }

  // Adds a value to the top frame of the committed states stack.
  public final void setCurrentValue(String taskTag, String argName, int argVal) {

    ArgumentFrame currState = (ArgumentFrame) m_committedStates.peek();

    currState.add(MGDataManager.getInstance().resolveName(taskTag), argName, argVal);

  }

  public final ArgumentEntry getCurrentRecord() {
    ArgumentFrame currState = (ArgumentFrame) m_committedStates.peek();

    return currState.nextEntry();
  }

  /**
   * A null placeholder is pushed alongside each new committed frame, so both stacks keep the same
   * height. The pending frame is only created when first needed.
   */
  public final void pushState() {

    m_parentStack.push(null);
    m_committedStates.push(new ArgumentFrame());

  }

  /**
   * Pops both stacks together; calling it with no pushed state throws EmptyStackException.
   */
  public final void popState() {

    m_parentStack.pop();
    m_committedStates.pop();

  }

  // update the pending change for the task specified.
  public final void setPendingValue(String taskName, String argName, int argVal) {

    // The placeholder is replaced by a real frame on the first pending value, so later calls reuse
    // that frame.
    if (m_parentStack.peek() == null) { // No change has been added to this
      // stack yet, so an empty frame replaces the placeholder.
      m_parentStack.pop();
      m_parentStack.push(new ArgumentFrame());
    }
    ArgumentFrame pendingRecords = (ArgumentFrame) m_parentStack.peek();

    // We have a frame set the value
    pendingRecords.add(taskName, argName, argVal);
  }

  // clear the pending changes of the top frame
  public final void flushPending() {

    // A null top means nothing is pending, so there is nothing to clear.
    if (m_parentStack.peek() != null)
      ((ArgumentFrame) m_parentStack.peek()).clear();
  }


  /**
   * Returns the server id of the pending entry that matches the operation, -1 when nothing is
   * pending and 9999 when no entry matches.
   */
  public final int findRowIndex(Operation argumentOperation, boolean isResponse) {
    ArgumentEntry currArg;


    ArgumentFrame tempStack;
    int result = 9999;

    // Returns -1 for no pending frame, a null placeholder or an empty frame. The size check comes
    // first so peek cannot throw on an empty stack.
    if (m_parentStack.size() == 0 || m_parentStack.peek() == null || ((ArgumentFrame) m_parentStack.peek()).isEmpty()) {
      result = -1;
    } else if (((ArgumentFrame) m_parentStack.peek()).getDepth() > ((ArgumentFrame) m_committedStates.peek()).getDepth()) {
      // The walk works on a copy so the pending frame itself is not consumed. The loop runs at
      // least once, so currArg is set before it is read.
      tempStack = new ArgumentFrame(((ArgumentFrame) m_parentStack.peek()));
      currArg = null;

      // Walk down to the depth of the committed state.
      while (tempStack.getDepth() > ((ArgumentFrame) m_committedStates.peek()).getDepth())
        currArg = tempStack.nextEntry();
      // Gives 9999 when the trimmed copy differs from the committed frame, when the task name or
      // context differs, or when the entry's server id is below the operation's.
      if (!m_committedStates.peek().equals(tempStack) || !currArg.getTaskName().equals(argumentOperation.getTaskName())
          || !currArg.getContextId().equals(argumentOperation.getContextId()) || currArg.getServerId() < argumentOperation.getServerId())
        result = 9999;
      else {
        result = currArg.getServerId();
        if (isResponse) {
          // A response drops the top level only when the pending frame is exactly one level deeper
          // than the committed one.
          if (((ArgumentFrame) m_parentStack.peek()).getDepth() == ((ArgumentFrame) m_committedStates.peek()).getDepth() + 1)
            ((ArgumentFrame) m_parentStack.peek()).dropTopLevel();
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
        // These event types keep noTermKeyFlag false. Every other type sets it, and only on dialog
        // forms does the flag trigger the header reset and the redirects below.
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
      FormControl firstFormControl = (FormControl) formGrid.getFirstControl();
      if (formGrid.isDialog())
      {
        if (noTermKeyFlag) {
          formGrid.getHeader().setToggled(false); // reset the header toggle
          // A navigation-only target is moved to the form's first control, and the event is
          // retargeted to match.
          if (event.getTargetControl().isNavigationOnly()) {
            controlMagicEvent = firstFormControl;
            event.setTargetControl(controlMagicEvent);
          }
          // On a dialog, event 14 is neutralised: its id becomes 0 and null is returned as the
          // target.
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


  private boolean m_suspended;

  public final void setSilent(boolean newValue) {
    m_suspended = newValue;
  }

  public boolean isSuspended() {
    return m_suspended;
  }

  public final void setInteractionMode(InteractionMode interactionMode) {
    m_interactionMode = interactionMode;
  }

  private boolean m_isClosing;

  /**
   * Entering non-interactive mode clears the closing flag only for the main program. Leaving it
   * always sets the closing flag and switches to mode NONE.
   */
  public final void setNonInteractive(boolean newVal, Task newTask) {
    if (newVal) {
      m_interactionMode = InteractionMode.NON_INTERACTIVE;
      if (newTask.isMainProgram())
        m_isClosing = false;
      else
        m_isClosing = true;
    } else {
      m_interactionMode = InteractionMode.NONE;
      m_isClosing = true;
    }
  }

  public final InteractionMode getInteractionMode() {
    return m_interactionMode;
  }

  public final boolean isInteractionNone() {
    return m_interactionMode == InteractionMode.NONE;
  }

  private void postDerivedEvent(FormControl eventControl, int eventId) {
    // only a writable control gets the derived event
    if (eventControl == null || !eventControl.isWritable())
      return;

    // Only the listed event ids lead to a derived event 544 for the control; all others return
    // without posting.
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
      // In mode NONE only event 37 passes. Non-interactive mode passes 13, 14, 37 and 387, and
      // every other mode allows all events.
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

  private static enum TransMode {
    NONE(32),
    TRANS(84);

    /**
     * The field has no initializer because enum constants are built before static initializers
     * run. An initializer would reset the map after the constructors had filled it. getByCode
     * therefore creates it lazily on the first constructor call.
     */
    private static SparseArray<TransMode> codeMap;
    private int code;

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

    TransMode(int code) {
      this.code = code;
      getByCode().put(code, this);
    }
  }

  private boolean closing;
  private boolean flagN;

  private FormControl currentControl2;

  private void commitChanges(Task task, boolean isParent) {
    DataView dataview = (DataView) task.getDataView();
    Record currRecord = dataview.getCurrRecord();

    boolean doCommit = false;
    boolean hasComputedField = task.getBoolProp(206, false);
    boolean doNotRemoveComputedRecordFromCache = task.getBoolProp(200, false);
    boolean isNewRecord = currRecord.isNewRecord();
    boolean isDeleted = currRecord.isDeleted();

    // Saved flags are cleared only when the record's db position is not marked as deleted in the
    // data view.
    if (!dataview.hasDeletedAt(currRecord.getDbPosition()))
      //clear appended and changed flags
      currRecord.clearSavedFlags();

    task.getFlowControl().setFlag(isParent, 'P', task.getKeyStack());

    // Queueing is turned off while the state value is set. The finally block turns it back on even
    // if notifyVisibility or setStateValue throws.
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
      // The 'T' flag is marked only while the handler is not closing.
      if (!closing)
        task.markFlag('T');
      currRecord.clearMarked();
      currRecord.clearModified();

      // New or changed records are kept only when the record is not deleted and has no computed
      // field, and when property 200 is off or the task is outside a transaction. Otherwise the
      // changes are undone.
      if (!isDeleted && !hasComputedField && (!doNotRemoveComputedRecordFromCache || !task.isInTransaction())) {
        // A new record is not flagged for the final flush: it is flushed and accepted here, and
        // the grid edit is cancelled.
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
        // The index advances only past active, aborted or null children. After sending 14 to an
        // inactive child the same index is read again, so the loop relies on that child leaving
        // the list.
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
                    // Focus is retained for the child only while it is closed, and only when it is
                    // the focused task of the given MGData. Recursive calls pass null and skip
                    // this step.
                    childrenTask.setRetainFocus(isParent);
                  }
                }
                sendAction((TaskInfo) childrenTask, 14);
                childrenTask.setRetainFocus(false);
              }
            } else {
              i++;
            }
          } else {
            i++;
          }
          // A cancellation stops the walk at once, leaving the remaining children untouched.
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
      // A local update is queued only for a deleted record with no pending changes. The record is
      // switched to UPDATE, suppressed, and the view is marked for reload.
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
    ArgumentFrame committedFrame = (ArgumentFrame) m_committedStates.peek();
    ArgumentFrame m_parentTop = (ArgumentFrame) m_parentStack.peek();

    // Create an empty ArgumentFrame if m_parentTop is empty
    if (m_parentTop == null) {
      m_parentTop = new ArgumentFrame();
      // Replace the placeholder on the top of the parentStack
      m_parentStack.pop();
      m_parentStack.push(m_parentTop);
    }
    // Iterate over a copy of the entries of committedFrame
    Stack hashEntries = (Stack) committedFrame.getEntries().clone();

    long tmpTaskName;
    boolean mainTask = false;
    while (hashEntries.size() > 0) {
      Object obj = hashEntries.pop();
      ArgumentEntry entrFrame = (ArgumentEntry) obj;
      tmpTaskName = Long.parseLong(entrFrame.getTaskName());
      // After the first name above 1,000,000,000, that entry and every later one are copied. For
      // names popped as 5, 2000000000, 7, only 2000000000 and 7 are copied. parseLong throws
      // NumberFormatException for a non-numeric name.
      if (!mainTask && tmpTaskName > 1000000000) {
        mainTask = true;
      }
      if (mainTask) {
        m_parentTop.add(entrFrame);
      }
    }
  }

}
