/*
 * Adds nothing to DataViewCommandBase beyond marking commands that use the local database;
 * DbDeleteTask builds on it.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.commands.Command;

/**
 * Base of the data view commands that work on the local data of the task (its data sources in the
 * local database and its records scan) rather than fetch from the server.
 */
public abstract class LocalDataViewCommand extends DataViewCommandBase {

	public LocalDataViewCommand(Command command) {
		super(command);
	}

}
