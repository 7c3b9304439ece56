/*
 * Runs one SQL statement through TableOperations. The database name, statement and parameters are
 * copied from the command when it is built. execute returns the operation's own result node
 * unchanged, so errors reach the caller as that node.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.commands.client.SqlExeCommand;
import com.torrazo.richclient.local.data.operations.table.TableOperations;
import com.torrazo.richclient.monitor.TreeNode;

/**
 * Runs an SQL statement on a database of the local data; its values are passed as parameters.
 */
public class SqlExecuteTask extends LocalDataViewCommand {
	private final String databaseName;
	private final String statement;
	private final String[] parameters;

	public SqlExecuteTask(SqlExeCommand command) {
		super(command);
		databaseName = command.getDatabaseName();
		statement = command.getStatement();
		parameters = command.getParameters();
	}

	@Override
	public TreeNode execute() {
		return TableOperations.executeSql(databaseName, statement, parameters, getLocalManager()).execute();
	}
}
