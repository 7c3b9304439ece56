/*
 * Process-wide undo log. Session is a lazily created singleton that keeps undo actions in
 * recording order. commit discards them, while rollback runs them newest first and then discards
 * them. Every method synchronizes on the session, so record, commit and rollback never interleave.
 */
package com.torrazo.unipaas.gui.low;

import java.util.ArrayList;

/**
 * Tracks changes that the GUI made to values and that are not committed yet, so that they can be
 * committed together or undone together.
 */
public class ChangeTracker {

	private ChangeTracker() {
	}

	/**
	 * The changes of the running client session. Each change is recorded with the action that
	 * undoes it.
	 */
	public static class Session {

		private static Session instance;

		private final ArrayList<Runnable> undoActions = new ArrayList<Runnable>();

		public static synchronized Session getInstance() {
			if (instance == null)
				instance = new Session();
			return instance;
		}

		private Session() {
		}

		/**
		 * Records a change; undo restores the value it replaced.
		 */
		public synchronized void record(Runnable undo) {
			// A null undo is ignored, so it never counts as a pending change.
			if (undo != null)
				undoActions.add(undo);
		}

		public synchronized boolean hasPendingChanges() {
			return !undoActions.isEmpty();
		}

		/**
		 * Keeps every recorded change.
		 */
		public synchronized void commit() {
			undoActions.clear();
		}

		/**
		 * Undoes the recorded changes, the last one first.
		 */
		public synchronized void rollback() {
			// Reverse order matters when changes stack. If A and then B changed one value, B's
			// undo runs first, and A's undo then restores the oldest value.
			for (int i = undoActions.size() - 1; i >= 0; i--)
				undoActions.get(i).run();
			undoActions.clear();
		}
	}
}
