package com.torrazo.richclient.command2;

import com.torrazo.richclient.commands.ClientTargetedCommand;
import com.torrazo.util.StringUtils2;

/**
 * Base for commands the server sends to the client; setAttribute handles only taskid and oldid and
 * ignores any other name.
 */
public abstract class ClientCommand implements ClientTargetedCommand {
	/** task id of the requesting task */
	private String taskId;
	/** Command index */
	private int index;

	private String oldId = null;

	private String name;

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public void setIndex(int i) {
		index = i;
	}

	@Override
	public boolean hasOldId() {
		// hasOldId is true only once an oldid attribute was parsed, and subclasses use it to
		// decide transience.
		return (oldId != null);
	}

	/**
	 * get task Id
	 */
	@Override
	public String getTaskId() {
		return taskId;
	}

	
	/**
	 * The task tag of a server command is the id of its task.
	 */
	@Override
	public String getTaskTag() {
		return taskId;
	}

	protected void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	
	protected void setName (String name) {
		this.name = name;
	}
	
	@Override
	public void setAttribute(String attrName, String attrVal) {
		if (attrName.equals("taskid"))
			// task id of requesting task - will be stored to match responses of
			// server
			this.taskId = attrVal;
		else if (attrName.equals("oldid"))
			// old task(or enhanced verify) id if this command appears after newid
			oldId = StringUtils2.trimTrailingSpaces(attrVal);
	}
	
	@Override
	public boolean isTransient() {
		return false;
	}

	@Override
	public boolean isBlocking() {
		// Every command blocks unless a subclass overrides this.
		return true;
	}
}
