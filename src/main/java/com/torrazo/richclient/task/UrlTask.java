package com.torrazo.richclient.task;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.taskinfo.TaskInfoCache;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.task.TaskId;
import com.torrazo.util.ErrorCodes;

/**
 * A task that runs another task by URL, supplying bindings and form details through a field input
 * command.
 */
public class UrlTask extends Task {

	public TaskId getExecutionContext() {
		return executionContext;
	}

	public void setExecutionContext(TaskId executionContext) {
		this.executionContext = executionContext;
	}

	public ArgumentList getBindings() {
		return bindings;
	}

	public void setBindings(ArgumentList bindings) {
		this.bindings = bindings;
	}

	public Field getFormView() {
		return formView;
	}

	public void setFormView(Field formView) {
		this.formView = formView;
	}

	protected boolean isAutoRefresh() {
		return autoRefresh;
	}

	protected void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	protected String getFormName() {
		return formName;
	}

	protected void setFormName(String formName) {
		this.formName = formName;
	}

	public String getXmlId() {
		return xmlId;
	}

	public void setXmlId(String xmlId) {
		this.xmlId = xmlId;
	}

	public String getTagList() {
		return tagList;
	}

	public void setTagList(String tagList) {
		this.tagList = tagList;
	}

	public int getWindowMode() {
		return windowMode;
	}

	public void setWindowMode(int windowMode) {
		this.windowMode = windowMode;
	}

	private boolean autoRefresh;
	private String formName;
	private TaskId executionContext;	
	private ArgumentList bindings;
	private Field formView;
	private String xmlId;
	private String tagList;
	private int windowMode;
	private Command openCommand;

	/** the command that opens the task of the URL once it ran; null when there was no URL */
	public Command getOpenCommand() {
		return openCommand;
	}

	/**
	 * windowMode starts at Integer.MIN_VALUE so it can be told apart from a mode that was set
	 * explicitly.
	 */
	public UrlTask(TaskId taskId) {
		setExecutionContext(taskId);
		setAutoRefresh(false);
		windowMode = Integer.MIN_VALUE;
	}

	public void execute() {
		// When execution is not allowed, no command is set and an error is shown against the top
		// task of the named form, or without a task when that form is not open.
		if (ClientContext.getInstance().getCache().getTaskInfoHolder().getTaskInfoCache().checkExecutionRight(executionContext)) {
			String taskURL = buildTaskUrl(
					ClientContext.getInstance().getCache().getTaskInfoHolder().getTaskInfoCache(), getExecutionContext());
			// If the cache has no URL for the context, the command is set to null.
			Command command = (taskURL != null)? CommandFactory.createFieldInputCommand(taskURL, getBindings(),
												getFormView(), isAutoRefresh(),
												getFormName(), getXmlId(), getWindowMode(), getTagList()): null;
			// the text that goes to the server is the taskURL element; the open command runs it here
			openCommand = command;
			super.setCommand(command != null ? taskURL : null);
		}
		else {
			com.torrazo.richclient.runtime.Task task = (com.torrazo.richclient.runtime.Task) MGDataManager.getInstance().
			findTaskInfo(formName);
			ClientManager.
			showError(task != null ? task.getTopTask() : null, ErrorCodes.TASK_NOT_FOUND, ClientContext.getContext());
		}
	}
	
	
	/**
	 * Returns null when there is no URL; otherwise it returns a taskURL element. Values are
	 * inserted unescaped, so a quote in them would break the element.
	 */
	public static String buildTaskUrl(TaskInfoCache taskInfoCache, TaskId taskId) {
		String url = taskInfoCache.getUrl(taskId);
		if (url == null) {
			return null;
		}
		else {
			return("<taskURL xmlId=\"" + url + "\" tagList=\"" + taskInfoCache.getTagList(taskId) + "\"></taskURL>");
		}
	}
}
