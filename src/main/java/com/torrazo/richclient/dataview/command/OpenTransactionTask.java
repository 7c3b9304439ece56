/*
 * Raises both shared TransactionHandler counters by one under the class lock that
 * CloseTransactionTask also takes, so opens and closes never interleave on the pair.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.datacache.TransactionHandler;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;

/**
 * Opens a local transaction for the task: the transaction counters of the client go up.
 */
public class OpenTransactionTask extends DataViewCommandBase {

	public OpenTransactionTask(ControlCommand command) {
		super(command);
	}

	@Override
	public TreeNode execute() {
		synchronized (TransactionHandler.class) {
			TransactionHandler.nestingDepth++;
			TransactionHandler.pendingCount++;
		}
		return new LookupNode();
	}
}
