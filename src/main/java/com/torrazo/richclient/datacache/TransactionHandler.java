/*
 * Manages the transaction state of a task's data views and sends transaction commands through its
 * DC view. ensureTransactionState gives the DC view a state taken from an ancestor task, or a new
 * one owned by the task when the commit mode allows it. The other operations act only when that
 * state fits the requesting task and mode. The commit mode is the first character of a task
 * property, and 'O' when it is unset. The pending counter is static, so every handler shares it.
 */
package com.torrazo.richclient.datacache;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.argument.TransactionState;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.command.SelectCommand;
import com.torrazo.richclient.command.TransCommand;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.datacache.commands.UpdateKind;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.runtime.Task;

public class TransactionHandler {
  public static int pendingCount;
  public static int nestingDepth;

  private Task owner;

  public Task getOwner() {
    return owner;
  }

  public TransactionHandler(Task owner) {
    this.owner = owner;
  }

  public static boolean hasPending() {
    return pendingCount > 0;
  }

  private TransactionState findTransactionState() {
    // Starts from the task's own state, then walks from the task up through its parents; each
    // non-null state overrides the one before, so the topmost ancestor with a state wins: with a
    // parent holding A and a grandparent holding B, B is returned.
    TransactionState state = owner.getTaskCommand().getDcView().getTransactionState();
    for (Task task = owner; task != null; task = task.getParentTask()) {
      TransactionState candidate = task.getTaskCommand().getDcView().getTransactionState();
      if (candidate != null) {
        state = candidate;
      }
    }
    return state;
  }

  public void ensureTransactionState() {
    if (owner.getTaskCommand().getDcView().getTransactionState() == null) {
      TransactionState transactionState = findTransactionState();
      // A new state is made only when no ancestor has one and the design commit mode is 'T' or
      // 'P'; otherwise the found state, possibly null, is stored.
      if (transactionState == null && isCommittable(getModeChar(true), true)) {
        transactionState = new TransactionState(owner, owner.getTaskId(), true);
        applyCommitMode(transactionState, true);
      }
      owner.getTaskCommand().getDcView().setTransactionState(transactionState);
    }
  }

  public void applyCommitMode(TransactionState transition, boolean design) {
    char mode = getModeChar(design);
    if (transition != null && isCommittable(mode, design)) {
      transition.setMode(mode);
    }
  }

  public char getModeChar(boolean design) {
    char value = 'O';
    Property property = owner.getProperty(207);
    if (property != null) {
      // Design time reads the studio value and runtime reads the current value; only the first
      // character counts, and 'O' stays when the property or its value is missing.
      String commitProrperty = design ? property.studioValue : property.getValue();
      if (commitProrperty != null) {
        value = commitProrperty.charAt(0);
      }
    }
    return value;
  }

  public LookupNode cancelFor(Task requestor) {
    LookupNode result = new LookupNode();
    TransactionState transition = owner.getTaskCommand().getDcView().getTransactionState();
    // Cancels only when the requesting task owns the state; otherwise a default node is returned.
    if (transition != null && transition.isOwnedBy(requestor)) {
      result = requestor.getTransactionHandler().executeWithAction(SelectCommand.Action.CANCEL);
    }
    return result;
  }

  public LookupNode openTransaction(char mode) {
    LookupNode node = new LookupNode();
    if (owner.getTaskCommand().isCursorMode()) {
      ensureTransactionState();
      TransactionState transactionState = owner.getTaskCommand().getDcView().getTransactionState();
      // Runs only in cursor mode; mode 'F' accepts a state of any mode, while other modes must
      // equal the state's mode.
      if (transactionState != null && transactionState.isOwnedBy(getOwner())
          && (mode == 'F' || transactionState.getMode() == mode)) {
        ControlCommand control = CommandFactory.createEventCommand(owner.getTaskId(), UpdateKind.OPEN_TRANSACTION);
        node = owner.getTaskCommand().getDcView().execute(control);
      }
    }
    return node;
  }

  public boolean processUpdates(boolean handled, char mode, boolean design) {
    char type = design ? 'A' : 'C';
    LookupNode lookup = executeLocal();
    // A non-default result from the local updates ends processing: a non-interactive task
    // refreshes its rows, and no transaction command is sent.
    if (!lookup.isDefault()) {
      if (!getOwner().isInteractive()) {
        getOwner().refreshRows();
      }
      return false;
    }
    Ref<LookupNode> result = new Ref<LookupNode>(lookup);
    boolean commit = tryProcess(owner.getTaskCommand().getListView(), handled, mode, type, result);
    if (lookup.isDefault()) {
      tryProcess(owner.getTaskCommand().getDcView(), handled, mode, type, result);
    }
    // When nothing was committed in mode 'P' and the data view has deleted records with its
    // computeByH flag set, the dispatcher mode is switched while the task is marked in progress,
    // and the mark is cleared even if the switch throws.
    if (!commit && mode == 'P' && ((DataView) owner.getDataView()).getDeletedCount() > 0
        && ((DataView) owner.getDataView()).isComputeByH()) {
      try {
        owner.setInProgress(true);
        owner.getDispatcher().setMode(ClientBase.TaskCommandMode.TASKS_AND_COMMANDS);
      } finally {
        owner.setInProgress(false);
      }
    }
    return false;
  }

  public LookupNode executeLocal() {
    ControlCommand control = CommandFactory.createEventCommand(owner.getTaskId(), UpdateKind.EXECUTE_LOCAL_UPDATES);
    return owner.getTaskCommand().getDcView().execute(control);
  }

  public boolean tryProcess(AbstractDataView view, boolean handled, char mode, char type, Ref<LookupNode> ref) {
    Ref<LookupNode> result = new Ref<LookupNode>(null);
    TransactionState state = view.getTransactionState();
    // All five conditions must hold: a state exists, the task is not detached, and the state is
    // active, owned by this task and in the requested mode.
    boolean allowedToProcess = state != null && !owner.isDetached() && state.isActive()
        && state.isOwnedBy(owner) && state.getMode() == mode;
    if (allowedToProcess) {
      TransCommand timableCommand = CommandFactory.createTransCommand(type, owner.getTaskId(), handled, mode);
      try {
        owner.setInProgress(true);
        result.value = view.execute(timableCommand);
      } finally {
        owner.setInProgress(false);
      }
    }

    return allowedToProcess;
  }

  /**
   * The list view (the task's own records) runs under the task's commit state; its command goes
   * out through the task's DC view.
   */
  public boolean tryProcess(DataView view, boolean handled, char mode, char type, Ref<LookupNode> ref) {
    Task task = view.getTask();
    // Uses the commit state of the view's task, not a state held on the view.
    TransactionState state = task.getCommitState();
    boolean allowedToProcess = state != null && !owner.isDetached() && state.isActive()
        && state.isOwnedBy(owner) && state.getMode() == mode;
    if (allowedToProcess) {
      TransCommand timableCommand = CommandFactory.createTransCommand(type, owner.getTaskId(), handled, mode);
      try {
        owner.setInProgress(true);
        ref.value = task.getTaskCommand().getDcView().execute(timableCommand);
      } finally {
        owner.setInProgress(false);
      }
    }
    return allowedToProcess;
  }

  /**
   * Called before rows are selected from the server: the task's transaction state is set up
   * (an ancestor's or a new one from the commit mode), so the select runs inside it.
   */
  public void prepareForSelect() {
    ensureTransactionState();
  }

  public LookupNode executeWithAction(SelectCommand.Action type) {
    LookupNode node = new LookupNode();
    Task taskOwner = owner;
    TransactionState transactionState = owner.getTaskCommand().getDcView().getTransactionState();
    if (transactionState != null) {
      // The select goes out under the id of the task that owns the transaction, or of this task
      // when there is no state.
      taskOwner = transactionState.getOwner();
    }
    // Nothing is sent while the shared pending count is zero or below, and the default node is
    // returned.
    if (pendingCount > 0) {
      SelectCommand selectCommand = CommandFactory.createSelectCommand(taskOwner.getTaskId(), type);
      node = owner.getTaskCommand().getDcView().execute(selectCommand);
    }
    return node;
  }

  public void ensureCommitState(Ref<Character> mode) {
    Task task = owner;
    // Only a task without a commit state, in mode 'O', gets a new one; its transaction state then
    // switches to 'P', and so does the caller's mode.
    if (task.getCommitState() == null && mode.value.equals('O')) {
      TransactionState transition = new TransactionState(task, task.getTaskId(), false);
      task.setCommitState(transition);
      task.getTransactionState().setMode('P');
      mode.value = 'P';
    }
  }

  public boolean isCommittable(char mode, boolean design) {
    boolean result = false;
    if (design) {
      // Design time accepts only 'T' and 'P'; runtime accepts 'O' as well, so 'O' is committable
      // only at runtime.
      result = mode == 'T' || mode == 'P';
    } else {
      result = mode == 'T' || mode == 'P' || mode == 'O';
    }
    return result;
  }
}
