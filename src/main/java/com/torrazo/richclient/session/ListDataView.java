/*
 * Sends a command to the server for a task whose records the server holds, as part of the task's
 * queued batch, and returns the task handler's result for that task. The view is tied to one task,
 * which it gets from the base class. One call runs synchronously: the command is queued, the
 * task's client sends its queued commands, and the handler is then asked for the result.
 */
package com.torrazo.richclient.session;

import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.command.Command;
import com.torrazo.richclient.datacache.AbstractDataView;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.runtime.Task;

/**
 * The view of a task whose records the server holds: each command goes to the server with the
 * task's other commands, and the reply updates the task's records.
 */
public class ListDataView extends AbstractDataView {

	public ListDataView(Task context) {
		super(context);
	}

	/**
	 * Queues the command for the task and sends the queued commands to the server; the result is
	 * the task handler's result of a command that succeeded.
	 */
	@Override
	public LookupNode execute(Command command) {
		Task task = getContext();
		// The command has to be queued before the client runs, or this round trip would not send
		// it.
		task.getCommandQueue().add(command);
		// ONLY_COMMANDS has the client send just the task's queued commands.
		ClientLauncher.getClientForContext(task).execute(ClientBase.TaskCommandMode.ONLY_COMMANDS);
		// The handler is read only after the client has finished, so the result covers this round
		// trip.
		return task.getHandler().getSuccessResult(task);
	}
}
