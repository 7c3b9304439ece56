/*
 * Adds no behaviour of its own: a SearchCommand is passed to the CurrentModeTask constructor, and
 * all the work happens there.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.SearchCommand;

/**
 * The search mode event: the task takes the mode of its context task and locates its current
 * record again (see CurrentModeTask).
 */
public class SearchTask extends CurrentModeTask {

	public SearchTask(SearchCommand command) {
		super(command);
	}
}
