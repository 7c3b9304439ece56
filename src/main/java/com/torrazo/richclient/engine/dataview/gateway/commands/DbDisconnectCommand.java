/*
 * Disconnects from one local database by name through TableOperations and returns its result node
 * unchanged. The name is read from the command when the object is built.
 */
package com.torrazo.richclient.engine.dataview.gateway.commands;

import com.torrazo.richclient.commands.client.DisconnectCommand;
import com.torrazo.richclient.dataview.command.LocalDataViewCommand;
import com.torrazo.richclient.local.data.operations.table.TableOperations;
import com.torrazo.richclient.monitor.TreeNode;

/**
 * Disconnects the client from a database of the local data.
 */
public class DbDisconnectCommand extends LocalDataViewCommand {
	private final String databaseName;

	public DbDisconnectCommand(DisconnectCommand command) {
		super(command);
		databaseName = command.getDatabaseName();
	}

	@Override
	public TreeNode execute() {
		return TableOperations.disconnect(databaseName, getLocalManager()).execute();
	}
}
