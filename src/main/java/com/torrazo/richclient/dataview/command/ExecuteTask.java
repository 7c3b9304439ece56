/*
 * Sends an ExecuteCommand to the server through the task's command queue and reads the answer from
 * a ResultValue that ServerSession.dispatch fills.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.command.ExecuteCommand;
import com.torrazo.richclient.monitor.FlowMonitorQueue;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.results.ResultValue;
import com.torrazo.richclient.session.ServerSession;
import com.torrazo.richclient.value.model.ErrorCode;

/**
 * Runs an execute command on the server: the command is queued on the task and sent at once; the
 * server answers "1" for success.
 */
public class ExecuteTask extends DataViewCommandBase {
	private final ExecuteCommand command;

	public ExecuteTask(ExecuteCommand command) {
		super(command);
		this.command = command;
	}

	@Override
	public TreeNode execute() {
		if (getTask() == null)
			return new LookupNode();
		ResultValue result = new ResultValue();
		// The flow monitor queue is switched off for the dispatch and set back to its former state
		// in finally, even when enqueue or dispatch throws.
		boolean queueEnabled = FlowMonitorQueue.getInstance().getActive();
		FlowMonitorQueue.getInstance().setActive(false);
		try {
			getTask().getMgData().getCommandsQueue().enqueue(command);
			ServerSession.getInstance().dispatch(ClientBase.TaskCommandMode.ONLY_COMMANDS,
					ClientBase.ConnectionPhase.NORMAL, result);
		} finally {
			FlowMonitorQueue.getInstance().setActive(queueEnabled);
		}
		// No answer counts as success, as does "1"; any other value, such as "0", gives an ERROR
		// node.
		return !result.hasValue() || result.getValue().equals("1") ? new LookupNode()
				: new LookupNode(ErrorCode.ERROR.name());
	}
}
