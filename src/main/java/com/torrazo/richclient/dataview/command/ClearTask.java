/*
 * Empties the data view, its cursor and its view state in one pass, and returns a LookupNode
 * without checking any step.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;

/**
 * Empties the data view: its ranges and locates, its cached keys and values, its records scan
 * and its state.
 */
public class ClearTask extends DataViewCommandBase {

	public ClearTask(ControlCommand command) {
		super(command);
	}

	@Override
	public TreeNode execute() {
		// Every step goes through getDataView, so a data view must be attached. The view's own
		// lists are cleared before the shared cursor's records are destroyed.
		getDataView().clearRanges();
		getDataView().clearRecords();
		getDataView().reset();
		getRecords().destroyRecords();
		getViewState().clearRecords();
		return new LookupNode();
	}
}
