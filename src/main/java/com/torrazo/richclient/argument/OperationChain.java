/*
 * Keeps a handler's operations in one list whose positions stay fixed once added. Blocks can
 * therefore point at each other by index. parse reads one operation from the server XML and
 * appends it. The lookup methods search forward by server id, or backward by nesting level, to
 * find where a block starts or what encloses it.
 */
package com.torrazo.richclient.argument;

import com.torrazo.richclient.events.EventHandler;
import com.torrazo.richclient.runtime.Task;

import java.util.ArrayList;

/**
 * The operations of an event handler, in the order the server sent them. Block operations refer
 * to other operations by their index in the chain.
 */
public class OperationChain {
	private final ArrayList<Operation> operations = new ArrayList<Operation>();

	public OperationChain() {
	}

	/**
	 * Reads the next operation of the handler from the server's XML and adds it to the chain.
	 *
	 * @param task - the task the handler belongs to
	 * @param handler - the handler
	 */
	public void parse(Task task, EventHandler handler) {
		Operation operation = new Operation();
		operation.parse(task, handler);
		operations.add(operation);
	}

	public void add(Operation operation) {
		operations.add(operation);
	}

	public Operation get(int index) {
		return operations.get(index);
	}

	public int size() {
		return operations.size();
	}

	/**
	 * @return the index of the first operation, from start on, with the given server id, or -1
	 */
	public int getOperationIndex(int serverId, int start) {
		// A negative start is clamped to 0, so the search then covers the whole chain.
		for (int i = Math.max(start, 0); i < operations.size(); i++) {
			if (operations.get(i).getServerId() == serverId)
				return i;
		}
		return -1;
	}

	/**
	 * Looks back from the given index for the operation at the given level.
	 *
	 * @return its index, or -1 when none at or before from has that level
	 */
	public int findByLevel(int level, int from) {
		// A from past the end is clamped to the last operation. A negative from skips the loop and
		// gives -1. Example: with levels [0,1,2,1], findByLevel(1, 2) returns 1.
		for (int i = Math.min(from, operations.size() - 1); i >= 0; i--) {
			if (operations.get(i).getLevel() == level)
				return i;
		}
		return -1;
	}

	/**
	 * Looks back from the given index for the operation that encloses the given level: the last
	 * operation below that level.
	 *
	 * @return its index, or -1 when every operation at or before from is at or above the level
	 */
	public int findEnclosingByLevel(int level, int from) {
		// Example: with levels [0,1,2,1], findEnclosingByLevel(2, 3) returns 3, since level 1 is
		// below 2. findEnclosingByLevel(1, 3) passes over indexes 3, 2 and 1 and returns 0.
		for (int i = Math.min(from, operations.size() - 1); i >= 0; i--) {
			if (operations.get(i).getLevel() < level)
				return i;
		}
		return -1;
	}
}
