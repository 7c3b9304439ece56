/*
 * Clears the data view's ranges through clearRanges and returns an empty LookupNode. The command
 * takes no parameters and always reports success.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;

/**
 * Drops the ranges the user added to the data view.
 */
public class ResetUserRangeTask extends DataViewCommandBase {

	public ResetUserRangeTask(ControlCommand command) {
		super(command);
	}

	@Override
	public TreeNode execute() {
		getDataView().clearRanges();
		return new LookupNode();
	}
}
