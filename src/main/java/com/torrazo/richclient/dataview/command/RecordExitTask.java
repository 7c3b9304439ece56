/*
 * Commits the current record of the task's cache2 DataView when the record is left, and reports
 * ERROR when the commit returns false.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.value.model.ErrorCode;

/**
 * Leaving a record (record suffix): its changes are committed.
 */
public class RecordExitTask extends DataViewCommandBase {

	public RecordExitTask(EventCommand command) {
		super(command);
	}

	@Override
	public TreeNode execute() {
		if (getTask() == null || !(getTask().getDataView() instanceof DataView))
			return new LookupNode();
		DataView records = (DataView) getTask().getDataView();
		// No current record, or a task data view of another kind, counts as success with nothing
		// committed.
		if (records.getCurrRec() != null && !records.commitCurrRec(true, false))
			return new LookupNode(ErrorCode.ERROR.name());
		return new LookupNode();
	}
}
