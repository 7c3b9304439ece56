/*
 * Clears both the data view's renderer and the view state's sort list, then returns an empty
 * LookupNode. Both are set to null, so no sort stays in effect.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;

/**
 * Drops the sort the user set on the data view.
 */
public class ResetUserSortTask extends DataViewCommandBase {

	public ResetUserSortTask(ControlCommand command) {
		super(command);
	}

	@Override
	public TreeNode execute() {
		getDataView().setRenderer(null);
		getViewState().setSortList(null);
		return new LookupNode();
	}
}
