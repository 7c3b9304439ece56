/*
 * Turns a server sort specification into a run command on the task's commands table. The
 * attributes build one SortEntry, which execute hands to the command factory together with the
 * task id.
 */
package com.torrazo.richclient.command2;

import com.torrazo.richclient.argument.ExecutionArgs;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.RunCommand;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.sort.SortEntry;
import com.torrazo.xml.XmlTokenizer;

public class AddSortCommand extends ClientCommand {
	private SortEntry sortInfo;

	public SortEntry getSortInfo() {
		return sortInfo;
	}

	private void setSortInfo(SortEntry sortInfo) {
		this.sortInfo = sortInfo;
	}

	/**
	 * Uses whatever entry the attributes built; if no fieldindex attribute arrived, the entry
	 * passed to the factory is null.
	 */
	@Override
	public void execute(ExecutionArgs args) {
		Task t = MGDataManager.getInstance().getTaskById(this.getTaskId());

		RunCommand command = CommandFactory.createRunCommand(this.getTaskId(), this.getSortInfo());

		t.getCommandsTable().add(command);
	}

	@Override
	public void setAttribute(String attrName, String attrVal) {
		if (attrName.equals("fieldindex")) {
			if (this.getSortInfo() == null)
				this.setSortInfo(new SortEntry());
			
			this.getSortInfo().setFieldIndex(XmlTokenizer.parseIntValue(attrVal));
		} else if (attrName.equals("dir")) {
			// Needs fieldindex to come first, since only that branch creates the entry. A dir
			// value of 1 sets the direction flag true, and any other number sets it false.
			this.getSortInfo().setDirection(XmlTokenizer.parseIntValue(attrVal) == 1);
		} else
			super.setAttribute(attrName, attrVal);
	}
}
