/*
 * Re-reads the view's records: execute clears the scan state from getRecords, runs the superclass
 * fetch with isRefreshRequired forcing a refresh, then updates the local data view.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.monitor.TreeNode;

/**
 * Reads the current chunk of the data view again from the record it starts on.
 */
public class RefreshTask extends FetchDataViewCommand {

	public RefreshTask(EventCommand command) {
		super(command);
		key = command.getKey();
	}

	@Override
	protected boolean isRefreshRequired() {
		return true;
	}

	@Override
	public TreeNode execute() {
		getRecords().reset();
		TreeNode result = super.execute();
		getLocalDataView().updateView();
		return result;
	}
}
