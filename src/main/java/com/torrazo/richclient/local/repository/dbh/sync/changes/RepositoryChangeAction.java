/*
 * Drops the table named by the definition through the table operations of the client's local
 * manager, and turns a failed drop into a RepositoryException.
 */
package com.torrazo.richclient.local.repository.dbh.sync.changes;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.local.data.operations.table.TableOperations;
import com.torrazo.richclient.repository.sync.RepositoryException;
import com.torrazo.richclient.value.model.ErrorCode;
import com.torrazo.util.Logger;

/**
 * Removes the local table of a definition the running repository no longer uses as it is: a
 * table that was dropped from the repository, or one whose data was converted to a new
 * definition. A table that is not there is no error.
 */
public class RepositoryChangeAction extends RepositoryChange {

	public RepositoryChangeAction(DataSource dataSource) {
		super(dataSource);
	}

	@Override
	public void apply() throws RepositoryException {
		Logger.getInstance().writeDevToLog("RepositoryChangeAction: dropping table %1$s", dataSource.getName());
		OperationResult result = TableOperations.dropTable(dataSource.getName(), dataSource,
				ClientContext.getInstance().getLocalManager()).execute();
		// A missing table (FILE_NOT_EXIST) counts as done, so apply can run again on a table
		// already dropped; any other failure stops with the table name and the operation's
		// message.
		if (!result.isSuccess() && result.getErrorCode() != ErrorCode.FILE_NOT_EXIST)
			throw new RepositoryException(dataSource.getName(), result.getErrorMessage());
	}
}
