/*
 * Implements the task lifecycle for locally run tasks. initTask registers the handler and leaves
 * the task not ready until markReady is called. Events set the task's display data, and texts are
 * translated through the client context.
 */
package com.torrazo.richclient.runtime;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.datacache.AbstractDataView;
import com.torrazo.richclient.events.Event;

/**
 * The task handler of the tasks that the client runs locally: a task gets
 * its display data from its events, translates through the language tables
 * and keeps its data view in its own context.
 */
public class DefaultTaskHandler extends TaskHandler {

	@Override
	public void initTask(Task task) {
		task.setTaskHandler(this);
		task.setReady(false);
	}

	@Override
	public void handleEvent(Task task, ArgumentList args) {
		if (args != null)
			task.setDisplayData(args);
	}

	@Override
	public void linkTask(Task task, Task parentTask) {
		// Only a task without a parent gets one, so a later link never replaces the first.
		if (parentTask != null && task.getParentTask() == null)
			task.setParent(parentTask);
	}

	/** every run mode can be run locally */
	@Override
	public boolean isSupported(int runMode) {
		// Negative run modes are the only ones refused.
		return runMode >= 0;
	}

	@Override
	public AbstractDataView getViewState(Task task) {
		return task.getTaskContext().getDataView();
	}

	@Override
	public String translateText(Task task, String str, Event origin) {
		// The task and origin event are ignored.
		return translate(str);
	}

	@Override
	public String translate(String str) {
		return ClientContext.getInstance().translate(str);
	}

	@Override
	public void markReady(Task task) {
		task.setReady(true);
	}
}
