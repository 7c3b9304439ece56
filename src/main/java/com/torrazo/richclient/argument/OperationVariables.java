/*
 * Builds the execution stack sent with an operation request. setOperation pushes the asking
 * operation, and addVariables slides the stack of still-running operations in beneath it. buildXml
 * then writes the entries from the top down. The order matters: entries pushed after addVariables
 * end up above the merged ones.
 */
package com.torrazo.richclient.argument;

import com.torrazo.xml.XmlTokenizer;

import java.util.Stack;

/**
 * The execution stack sent with an operation request: the operation that asks (task, handler and
 * operation index) on top of the stack of the operations that are still running. It is written
 * as execstackentry elements from the top down, the form in which the server sends its own stack.
 */
public class OperationVariables {
	/**
	 * The bottom of the stack is index 0, and the top is the last element. buildXml relies on this
	 * to write the top first.
	 */
	protected Stack<ArgumentEntry> entries = new Stack<ArgumentEntry>();

	public OperationVariables() {
	}

	/**
	 * @return true when the stack holds no entry
	 */
	public boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * Puts the given operation on top of the stack.
	 *
	 * @param taskId - the id of the operation's task
	 * @param handlerId - the id of the operation's handler
	 * @param operIdx - the index of the operation in the handler
	 */
	public void setOperation(String taskId, String handlerId, int operIdx) {
		entries.push(new ArgumentEntry(taskId, handlerId, operIdx));
	}

	/**
	 * Adds the entries of the given stack below the entries this one holds, keeping their order.
	 * The operation set through setOperation stays on top.
	 *
	 * @param other - the stack to add; null adds nothing
	 */
	public void addVariables(OperationVariables other) {
		// Merging a stack with itself is skipped; otherwise every entry would appear twice.
		if (other == null || other == this)
			return;
		// The other stack's entries go in first and so sit at the bottom. Example: if this holds
		// [A] and other holds [B, C] with C on top, the result is [B, C, A], and it is written as
		// A, C, B.
		Stack<ArgumentEntry> combined = new Stack<ArgumentEntry>();
		combined.addAll(other.entries);
		combined.addAll(entries);
		entries = combined;
	}

	/**
	 * Writes the stack, top entry first.
	 */
	public void buildXml(StringBuilder sb) {
		// Iterates from the last index down, so the most recently pushed entry is written first.
		for (int i = entries.size() - 1; i >= 0; i--) {
			ArgumentEntry entry = entries.get(i);
			sb.append("\n      <execstackentry");
			sb.append(" taskid=\"").append(XmlTokenizer.escape(valueOf(entry.getTaskName()))).append('"');
			sb.append(" handlerid=\"").append(XmlTokenizer.escape(valueOf(entry.getContextId()))).append('"');
			// The operation index is an int, so it is written without escaping. The two ids go
			// through valueOf and escape, so a null id becomes an empty attribute.
			sb.append(" operidx=\"").append(entry.getServerId()).append('"');
			sb.append("/>");
		}
	}

	private static String valueOf(String s) {
		return s != null ? s : "";
	}

	/**
	 * @return the number of entries
	 */
	public int size() {
		return entries.size();
	}
}
