/*
 * Resets the data view and drops the locates of its range state. A missing range state is not
 * created, so when there is none only the reset happens.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;

/**
 * Starts the data control views of the task (the value lists of its data controls) over: the
 * cached values and keys of the data view are dropped, so they are read again.
 */
public class InitDataControlViewsTask extends DataViewCommandBase {

	public InitDataControlViewsTask(ControlCommand command) {
		super(command);
	}

	@Override
	public TreeNode execute() {
		getDataView().reset();
		if (getDataView().getRangeState() != null)
			getDataView().getRangeState().clearLocates();
		return new LookupNode();
	}
}
