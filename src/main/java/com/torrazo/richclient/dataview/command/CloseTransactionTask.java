/*
 * Lowers the two shared TransactionHandler counters by one, under the same class lock that
 * OpenTransactionTask takes to raise them.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.datacache.TransactionHandler;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;

/**
 * Closes the local transaction the task opened: the transaction counters of the client go down.
 */
public class CloseTransactionTask extends DataViewCommandBase {

	public CloseTransactionTask(ControlCommand command) {
		super(command);
	}

	@Override
	public TreeNode execute() {
		synchronized (TransactionHandler.class) {
			// Each counter is lowered only while it is above zero, so a close with no matching
			// open leaves it at zero instead of going negative.
			if (TransactionHandler.nestingDepth > 0)
				TransactionHandler.nestingDepth--;
			if (TransactionHandler.pendingCount > 0)
				TransactionHandler.pendingCount--;
		}
		return new LookupNode();
	}
}
