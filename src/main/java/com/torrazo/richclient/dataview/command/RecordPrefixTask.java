/*
 * Saves the current record of the task's cache2 DataView as its saved copy when the record is
 * entered. Nothing is saved when there is no task, the data view is of another kind, or there is
 * no current record.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;

/**
 * Entering a record (record prefix): its values are kept as the saved ones, so that its changes
 * can be told and undone.
 */
public class RecordPrefixTask extends DataViewCommandBase {

	public RecordPrefixTask(EventCommand command) {
		super(command);
	}

	@Override
	public TreeNode execute() {
		if (getTask() != null && getTask().getDataView() instanceof DataView) {
			DataView records = (DataView) getTask().getDataView();
			if (records.getCurrRec() != null)
				records.saveCurrAsSaved();
		}
		return new LookupNode();
	}
}
