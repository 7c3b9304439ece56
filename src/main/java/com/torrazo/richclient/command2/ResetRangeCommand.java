/*
 * On execute, looks up the task by this command's task id, creates a RESET_USER_RANGE control
 * command for that same id through CommandFactory, and adds it to the task's commands table.
 * execute itself only queues that command.
 */
package com.torrazo.richclient.command2;

import com.torrazo.richclient.argument.ExecutionArgs;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.data.dataview.DataViewCommandType;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;

/**
 * Removes the user ranges of a task: it adds the command that resets them to the task's commands
 * table.
 */
public class ResetRangeCommand extends ClientCommand {

	@Override
	public void execute(ExecutionArgs args) {
		Task t = MGDataManager.getInstance().getTaskById(this.getTaskId());

		ControlCommand command = CommandFactory.createControlCommand(this.getTaskId(), DataViewCommandType.RESET_USER_RANGE);

		t.getCommandsTable().add(command);
	}
}
