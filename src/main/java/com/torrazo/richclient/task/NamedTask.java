/*
 * A task that runs a named task's event by looking the task up by its id in the data manager and
 * having that task's client execute. If no task has the id, an error is shown and nothing is sent.
 */
package com.torrazo.richclient.task;

import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.util.ErrorCodes;

/**
 * Runs the event of a task that is named by its id: the task's client sends
 * the commands waiting for it.
 */
public class NamedTask extends Task {
	private final String taskName;

	public NamedTask(String taskName) {
		this.taskName = taskName;
	}

	public String getTaskName() {
		return taskName;
	}

	@Override
	public void execute() {
		com.torrazo.richclient.runtime.Task task = MGDataManager.getInstance().getTaskById(taskName);
		if (task == null) {
			// The null cast selects the showError overload that takes a Task.
			ClientManager.showError((com.torrazo.richclient.runtime.Task) null, ErrorCodes.TASK_NOT_FOUND, false);
			// The return comes before setCommand, so for an unknown id hasCommand stays false.
			return;
		}
		// The command text is the task name itself, not XML.
		setCommand(taskName);
		ClientLauncher.getClientForContext(task).execute();
	}
}
