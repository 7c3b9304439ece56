/*
 * Commits or rolls back the task's DataView from the operation character, then lowers the global
 * TransactionHandler.pendingCount. The count is lowered even when there is no task or DataView to
 * act on.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.command.TransCommand;
import com.torrazo.richclient.datacache.TransactionHandler;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;

/**
 * Ends the task's transaction: 'C' commits the changes of the task's records, any other
 * operation rolls them back. The transaction is no longer pending afterwards.
 */
public class TransactionTask extends DataViewCommandBase {
	private final char oper;

	public TransactionTask(TransCommand command) {
		super(command);
		oper = command.getOper();
	}

	@Override
	public TreeNode execute() {
		if (getTask() != null && getTask().getDataView() instanceof DataView) {
			DataView records = (DataView) getTask().getDataView();
			// Only the exact character 'C' commits; every other value, lower-case 'c' included,
			// rolls back.
			if (oper == 'C')
				records.handleTransCommit();
			else
				records.rollbackTrans();
		}
		// The class lock guards the shared counter between threads; the check keeps it from going
		// below zero when more transactions end than were counted.
		synchronized (TransactionHandler.class) {
			if (TransactionHandler.pendingCount > 0)
				TransactionHandler.pendingCount--;
		}
		return new LookupNode();
	}
}
