/*
 * Fetches every record of the data view in one run from fetch id 0, rebuilds the ranges at a zero
 * start, and ends the fetch afterwards.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.ControlCommand;

/**
 * Fetches all the records of the data view, not one chunk.
 */
public class FetchAllTask extends FetchDataViewCommand {

	public FetchAllTask(ControlCommand command) {
		super(command);
		setCloseView(true);
	}

	@Override
	protected void initFetchSid() {
		getRecords().setSid(0);
	}

	@Override
	protected boolean isRefreshRequired() {
		return true;
	}

	/**
	 * Read until the data ends
	 */
	@Override
	protected boolean shouldFetch(int sid) {
		// Unlike the base, the chunk size is never checked.
		return !getRecords().isEndOfData();
	}
}
