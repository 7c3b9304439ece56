/*
 * Resets the cursor and asks the runtime model to prepare its range from a zero start. It reports
 * NO_RECORD when there is no model or when preparing fails.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.value.model.ErrorCode;

/**
 * Prepares the data view before its records are fetched: its ranges are evaluated again and the
 * scan is set to start at the edge of the data.
 */
public class PrepareTask extends DataViewCommandBase {

	public PrepareTask(ControlCommand command) {
		super(command);
	}

	@Override
	public TreeNode execute() {
		if (getRuntimeView() == null)
			return new LookupNode(ErrorCode.NO_RECORD.name());
		// The cursor is reset before preparing, so even a failed prepare leaves it empty.
		getRecords().reset();
		if (!getRuntimeView().prepareRange(true, new BinaryValue(true)).isSuccess())
			return new LookupNode(ErrorCode.NO_RECORD.name());
		return new LookupNode();
	}
}
