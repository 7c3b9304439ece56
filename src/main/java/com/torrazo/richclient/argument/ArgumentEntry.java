/*
 * An immutable triple of task name, context id and server id, compared field by field so that
 * entries can be matched in stacks or used as keys. The copy constructor duplicates the three
 * fields.
 */
package com.torrazo.richclient.argument;

/**
 * One entry of an execution stack: the operation of a handler of a task that is running. The
 * task is given by its id, the handler by its context id, and the operation by its index.
 */
public class ArgumentEntry {
	private final String taskName;
	private final String contextId;
	private final int serverId;

	public ArgumentEntry(String taskName, String contextId, int serverId) {
		this.taskName = taskName;
		this.contextId = contextId;
		this.serverId = serverId;
	}

	public ArgumentEntry(ArgumentEntry other) {
		this(other.taskName, other.contextId, other.serverId);
	}

	/**
	 * @return the id of the task
	 */
	public String getTaskName() {
		return taskName;
	}

	/**
	 * @return the id of the handler
	 */
	public String getContextId() {
		return contextId;
	}

	/**
	 * @return the index of the operation in the handler
	 */
	public int getServerId() {
		return serverId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ArgumentEntry))
			return false;
		ArgumentEntry other = (ArgumentEntry) obj;
		// The int is compared first; null names are equal only to null names, by way of equal
		// below.
		return serverId == other.serverId && equal(taskName, other.taskName) && equal(contextId, other.contextId);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		int hash = 17;
		// Hashes the same three fields that equals compares, so equal entries hash alike; a null
		// string contributes 0.
		hash = hash * 31 + (taskName != null ? taskName.hashCode() : 0);
		hash = hash * 31 + (contextId != null ? contextId.hashCode() : 0);
		return hash * 31 + serverId;
	}

	@Override
	public String toString() {
		// For example [T1,H2,3]; null fields print as the word null.
		return "[" + taskName + "," + contextId + "," + serverId + "]";
	}
}
