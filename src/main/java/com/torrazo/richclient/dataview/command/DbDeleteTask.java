/*
 * Drops a table of the local database. The data source id from the DeleteCommand is looked up in
 * the ClientContext under the task's context id, and the result is handed to
 * TableOperations.dropTable.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.commands.client.DeleteCommand;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.local.data.operations.table.TableOperations;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.value.model.ErrorCode;

/**
 * Deletes a data source (table) of the local database.
 */
public class DbDeleteTask extends LocalDataViewCommand {
	private final int dataSourceId;

	public DbDeleteTask(DeleteCommand command) {
		super(command);
		dataSourceId = command.getDataSourceId();
	}

	@Override
	public TreeNode execute() {
		DataSource dataSource = getTask() != null
				? ClientContext.getInstance().getDataSource(getTask().getContextId(), dataSourceId) : null;
		// A missing task and an id that is not found both give an OperationResult with
		// FILE_NOT_EXIST, which is returned as the TreeNode.
		if (dataSource == null)
			return new OperationResult(ErrorCode.FILE_NOT_EXIST);
		// getLocalManager is passed as it stands, so it must be set before execute.
		return TableOperations.dropTable(dataSource.getName(), dataSource, getLocalManager()).execute();
	}
}
