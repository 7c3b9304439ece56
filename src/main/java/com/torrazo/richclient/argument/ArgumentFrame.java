/*
 * A stack of ArgumentEntry held in the entries field inherited from OperationVariables. add
 * pushes, nextEntry pops and peekEntry looks at the top, and on an empty stack they return null
 * rather than throwing. The copy constructor lets a caller consume a snapshot while the source
 * frame keeps its entries.
 */
package com.torrazo.richclient.argument;

import java.util.Stack;

/**
 * One frame of the events manager's stacks of execution states: a stack of entries, each naming
 * an operation of a handler of a task. The top entry is the one pushed last.
 */
public class ArgumentFrame extends OperationVariables {

	public ArgumentFrame() {
	}

	/**
	 * A copy of the given frame; the copy can be consumed without touching the original.
	 */
	public ArgumentFrame(ArgumentFrame other) {
		if (other != null) {
			// A Stack iterates from bottom to top, so pushing in that order rebuilds the same
			// order with each entry duplicated: [a,b] with b on top copies to [a',b'] with b' on
			// top.
			for (ArgumentEntry entry : other.entries)
				entries.push(new ArgumentEntry(entry));
		}
	}

	/**
	 * Pushes an entry for the given operation.
	 */
	public void add(String taskName, String contextId, int serverId) {
		entries.push(new ArgumentEntry(taskName, contextId, serverId));
	}

	public void add(ArgumentEntry entry) {
		// The entry itself is pushed, not a copy, so the caller and the frame share the same
		// object.
		entries.push(entry);
	}

	/**
	 * Takes the top entry off the frame.
	 *
	 * @return the entry, or null when the frame is empty
	 */
	public ArgumentEntry nextEntry() {
		if (entries.isEmpty())
			return null;
		return entries.pop();
	}

	/**
	 * @return the top entry, left on the frame, or null when the frame is empty
	 */
	public ArgumentEntry peekEntry() {
		if (entries.isEmpty())
			return null;
		return entries.peek();
	}

	/**
	 * Drops the top entry, if any.
	 */
	public void dropTopLevel() {
		if (!entries.isEmpty())
			entries.pop();
	}

	/**
	 * @return the number of entries
	 */
	public int getDepth() {
		return entries.size();
	}

	/**
	 * @return the stack of entries itself
	 */
	public Stack<ArgumentEntry> getEntries() {
		// This is the live stack, so pushing or popping through it changes the frame.
		return entries;
	}

	public void clear() {
		entries.clear();
	}

	/**
	 * Frames are equal when they hold equal entries in the same order.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ArgumentFrame))
			return false;
		// Delegates to Stack equality, which compares elements in order using
		// ArgumentEntry.equals; hashCode uses the same stack, so the two stay consistent.
		return entries.equals(((ArgumentFrame) obj).entries);
	}

	@Override
	public int hashCode() {
		return entries.hashCode();
	}
}
