/*
 * Bundles the calling task, parent-path task and parent form of a task launch, and reads the start
 * tag name from the shared response parser.
 */
package com.torrazo.richclient.runtime;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.control.GridForm;

/**
 * What a task that is being loaded needs to know about its launch: the task
 * that called it, the task on its parent path and the form it opens in.
 */
public class LaunchArgs {
	private final Task callingTask;
	private final Task parentPathTask;
	private final GridForm parentForm;

	/** the launch of the initial program: no calling task */
	public LaunchArgs() {
		// All three values are null.
		this(null, null, null);
	}

	public LaunchArgs(Task callingTask, Task parentPathTask, GridForm parentForm) {
		this.callingTask = callingTask;
		this.parentPathTask = parentPathTask;
		this.parentForm = parentForm;
	}

	public Task getCallingTask() {
		return callingTask;
	}

	public Task getParentPathTask() {
		return parentPathTask;
	}

	public GridForm getParentForm() {
		return parentForm;
	}

	/**
	 * the name of the element at the position of the response parser: a task
	 * is loaded while it is "task"
	 */
	public String getStartTaskName() {
		// The answer depends on where the shared parser stands when this is called, not on when
		// the arguments were built.
		return ClientContext.getParser().getTagName();
	}
}
