package com.torrazo.richclient.task;

import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.command.SelectCommand;
import com.torrazo.richclient.runtime.MGDataManager;

/**
 * Sends a select command (the choice a task's selection made) to the server
 * with the task's other waiting commands.
 */
public class SelectTask extends Task {
	/**
	 * The command to send, whose task tag names the runtime task it belongs to.
	 */
	private final SelectCommand selectCommand;

	public SelectTask(SelectCommand selectCommand) {
		this.selectCommand = selectCommand;
	}

	public SelectCommand getSelectCommand() {
		return selectCommand;
	}

	/**
	 * Looks up the task by the command's tag, adds the command to that task's commands table and
	 * has its client send the table.
	 */
	@Override
	public void execute() {
		com.torrazo.richclient.runtime.Task task = MGDataManager.getInstance().getTaskById(selectCommand.getTaskTag());
		// For an unknown tag the method returns without a word, and no command text is set.
		if (task == null)
			return;
		// The command must be in the table before the client runs, so that it travels in the same
		// request.
		task.getCommandsTable().addCommand(selectCommand);
		setCommand(selectCommand.toXml());
		ClientLauncher.getClientForContext(task).execute();
	}
}
