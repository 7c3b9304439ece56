/*
 * Attaches the task to the data view, then clears and refreshes the view state from that task and
 * resets the cursor.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;

/**
 * Sets the data view up for its task: its runtime model, its state from the task, and an empty
 * records scan.
 */
public class InitTask extends DataViewCommandBase {

	public InitTask(ControlCommand command) {
		super(command);
	}

	@Override
	public TreeNode execute() {
		// A view with no task is left untouched.
		if (getTask() == null)
			return new LookupNode();
		getDataView().setTask(getTask());
		getViewState().clearRecords();
		getViewState().updateFromTask(getTask());
		getRecords().reset();
		return new LookupNode();
	}
}
