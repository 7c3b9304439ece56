/*
 * Picks one of three ways to end editing, from the option read in the constructor. The action runs
 * on the task's DataView records. When there is no task, or its view is not a DataView, nothing
 * happens but success is still returned.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.command.SelectCommand;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;

/**
 * Ends the editing of the task's records as the select command says: cancel drops the changes of
 * the current record, rollback rolls the transaction back, otherwise the changes are committed.
 */
public class SelectTask extends DataViewCommandBase {
	private final SelectCommand.Option option;

	public SelectTask(SelectCommand command) {
		super(command);
		option = command.getOption();
	}

	@Override
	public TreeNode execute() {
		if (getTask() == null || !(getTask().getDataView() instanceof DataView))
			return new LookupNode();
		DataView records = (DataView) getTask().getDataView();
		// Any option other than CANCEL or ROLLBACK, including null, falls through to commit.
		if (option == SelectCommand.Option.CANCEL)
			records.cancelChanges();
		else if (option == SelectCommand.Option.ROLLBACK)
			records.rollbackTrans();
		else
			records.handleTransCommit();
		return new LookupNode();
	}
}
