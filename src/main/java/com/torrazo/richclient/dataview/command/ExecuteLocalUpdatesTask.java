package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.value.model.ErrorCode;

/**
 * Writes the pending changes of the task's current record.
 */
public class ExecuteLocalUpdatesTask extends DataViewCommandBase {

	public ExecuteLocalUpdatesTask(ControlCommand command) {
		super(command);
	}

	@Override
	public TreeNode execute() {
		if (getTask() == null || !(getTask().getDataView() instanceof DataView))
			return new LookupNode();
		DataView records = (DataView) getTask().getDataView();
		if (records.getCurrRec() != null && !records.commitCurrRec(true, true))
			return new LookupNode(ErrorCode.ERROR.name());
		return new LookupNode();
	}
}
