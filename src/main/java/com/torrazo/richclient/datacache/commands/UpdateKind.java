/*
 * Local update kinds, each tied to the DataViewCommandType of the same name, so a requested update
 * maps to the command type it runs.
 */
package com.torrazo.richclient.datacache.commands;

import com.torrazo.richclient.data.dataview.DataViewCommandType;

/**
 * Kinds of local update the data cache is asked to run; each maps to a data view command type.
 */
public enum UpdateKind {
	EXECUTE_LOCAL_UPDATES(DataViewCommandType.EXECUTE_LOCAL_UPDATES),
	OPEN_TRANSACTION(DataViewCommandType.OPEN_TRANSACTION),
	CLOSE_TRANSACTION(DataViewCommandType.CLOSE_TRANSACTION);

	private final DataViewCommandType commandType;

	UpdateKind(DataViewCommandType commandType) {
		this.commandType = commandType;
	}

	public DataViewCommandType getCommandType() {
		return commandType;
	}
}
