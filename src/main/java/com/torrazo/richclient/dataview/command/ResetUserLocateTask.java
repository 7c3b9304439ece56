/*
 * Clears the data view through clearRecords and returns an empty LookupNode. The command takes no
 * parameters and reports success whatever state the view was in.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;

/**
 * Drops the locate conditions the user added to the data view.
 */
public class ResetUserLocateTask extends DataViewCommandBase {

	public ResetUserLocateTask(ControlCommand command) {
		super(command);
	}

	@Override
	public TreeNode execute() {
		getDataView().clearRecords();
		return new LookupNode();
	}
}
