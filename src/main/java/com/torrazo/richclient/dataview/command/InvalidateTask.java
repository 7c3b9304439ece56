/*
 * Resets the data view and its cursor, clears the view state's records, and flags a reload on the
 * task's records when they are a cache2 DataView.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;

/**
 * Marks what the data view holds as out of date: the cached keys and values are dropped, the
 * records scan starts over and the task's records are reloaded.
 */
public class InvalidateTask extends DataViewCommandBase {

	public InvalidateTask(EventCommand command) {
		super(command);
	}

	@Override
	public TreeNode execute() {
		getDataView().reset();
		getRecords().reset();
		getViewState().clearRecords();
		// Any other kind of task data view gets only the resets above, with no reload flag.
		if (getTask() != null && getTask().getDataView() instanceof DataView)
			((DataView) getTask().getDataView()).setReloadPending(true);
		return new LookupNode();
	}
}
