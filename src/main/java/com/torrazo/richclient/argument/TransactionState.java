/*
 * Tracks a task's transaction: its owner, commit mode, whether it is active, whether it is open or
 * closed, and any pending rollback. updateTransState is the only method that changes the open or
 * closed state. It also keeps active in step with that state. getTransState reads the state back,
 * and can show a pending rollback as 'R' without changing the state itself.
 */
package com.torrazo.richclient.argument;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.command.SelectCommand;
import com.torrazo.richclient.runtime.Task;

/**
 * The transaction of a task's data view: the task that owns it, its commit mode (e.g. 'O' on
 * record, 'P' physical, 'T' deferred), whether it is active, its state ('T' open, 'C' closed) and
 * the kind of rollback that ends it.
 */
public class TransactionState {
	private final Task owner;
	private final String ownerId;
	private boolean active;
	/**
	 * Starts in mode 'O' and closed ('C'), with no rollback pending, until the setters or
	 * updateTransState change them.
	 */
	private char mode = 'O';
	private char transState = 'C';
	private SelectCommand.Kind rollbackKind = SelectCommand.Kind.NONE;

	/**
	 * @param owner - the task that owns the transaction
	 * @param ownerId - the id of that task
	 * @param active - true for a transaction that is active from the start
	 */
	public TransactionState(Task owner, String ownerId, boolean active) {
		this.owner = owner;
		this.ownerId = ownerId;
		this.active = active;
	}

	public Task getOwner() {
		return owner;
	}

	/**
	 * @return the owner task, as getOwner gives it
	 */
	public Task getOwnerTask() {
		return owner;
	}

	public String getOwnerId() {
		return ownerId;
	}

	/**
	 * @return true when the given task owns the transaction
	 */
	public boolean isOwnedBy(Task task) {
		// Ownership is found either by identity or by a matching task id. A task object other than
		// the owner still counts when its getTaskId equals ownerId.
		if (task == null)
			return false;
		if (task == owner)
			return true;
		return ownerId != null && ownerId.equals(task.getTaskId());
	}

	public char getMode() {
		return mode;
	}

	public void setMode(char mode) {
		this.mode = mode;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public SelectCommand.Kind getRollbackKind() {
		return rollbackKind;
	}

	/**
	 * Marks how the transaction is to end when it is rolled back.
	 */
	public void setRollbackKind(SelectCommand.Kind rollbackKind) {
		// A null kind is stored as NONE, so getRollbackKind never returns null.
		this.rollbackKind = (rollbackKind != null ? rollbackKind : SelectCommand.Kind.NONE);
	}

	/**
	 * @param withRollback - true to report a pending rollback as 'R'
	 * @return the state of the transaction: 'T' while it is open, 'C' when closed, or 'R' when a
	 *         rollback is pending and withRollback is set
	 */
	public char getTransState(boolean withRollback) {
		// Only the ROLLBACK kind is reported this way; other kinds return the stored 'T' or 'C'.
		if (withRollback && rollbackKind == SelectCommand.Kind.ROLLBACK)
			return 'R';
		return transState;
	}

	/**
	 * Moves the transaction to the state the given event asks for: 'T' opens it, 'C' commits it,
	 * 'R' rolls it back. The event is set to the state the transaction is in afterwards.
	 */
	public void updateTransState(Ref<Character> event) {
		// A null event value is replaced with the current state. It reaches the default case, or
		// re-applies the same state, so it only fills event.value.
		char requested = event.value != null ? event.value.charValue() : transState;
		switch (requested) {
			case 'T':
				transState = 'T';
				active = true;
				break;
			// Rolling back closes the transaction and clears the pending rollback, so
			// getTransState(true) stops returning 'R'.
			case 'R':
				transState = 'C';
				active = false;
				rollbackKind = SelectCommand.Kind.NONE;
				break;
			case 'C':
				transState = 'C';
				active = false;
				break;
			// Any other character leaves the state unchanged, and event.value receives the current
			// state.
			default:
				break;
		}
		// Example: if the state is 'C' and event.value is 'T', the state becomes 'T', active
		// becomes true, and event.value is 'T' afterwards.
		event.value = transState;
	}
}
