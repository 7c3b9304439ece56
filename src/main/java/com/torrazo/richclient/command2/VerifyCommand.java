/*
 * Reports a server message for a task. It can append the message to the error log, show it in a
 * message box or the status bar, and, when acknowledged, reset the task's commands processor mode.
 * The task is looked up by the command's task id, then by the calling task id, and finally falls
 * back to the current task. fillMessage and onProcess are protected hooks around the message box.
 */
package com.torrazo.richclient.command2;

import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.ExecutionArgs;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.monitor.TextSelector;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.Logger;
import com.torrazo.xml.XmlTokenizer;

public class VerifyCommand extends ClientCommand {
	protected String title;
	/**
	 * Defaults to true, so the mode reset happens unless the server sends ack 0.
	 */
	boolean ack = true;
	String callingTask, text;
	/**
	 * display 'B' shows a message box and 'S' the status bar; any other value shows nothing. mode
	 * 'E' picks the error title and icon, and any other value picks the warning ones.
	 */
	char mode, display;
	boolean errorLogAppend;

	@Override
	public void execute(ExecutionArgs args) {
		// get the relevant task
		MGDataManager mgDataMng = MGDataManager.getInstance();

		Task t = null;
		if ((t = mgDataMng.getTaskById(this.getTaskId())) == null) {
			t = mgDataMng.getTaskById(this.callingTask);
		}
		if (t == null)
			// recovery
			t = ClientContext.getInstance().getCurrentTask();

		// check if we need to append to the syserrors log
		if (errorLogAppend) {
			Logger.getInstance().writeErrorToLog(text + ", program : " + ClientContext.getInstance().getProgramName());
		}

		if (!TextUtils.isNullOrEmpty(text)) {
			if (display == 'B') {
				String translatedText = ClientContext.getInstance().getLanguageData().translate(text);
				// The box gets a parent form only when the task is opened.
				GridForm gridForm = (t != null && t.isOpened()) ? (GridForm) t.getTopForm() : null;

				Ref<Integer> style = new Ref<Integer>(0);
				Ref<String> caption = new Ref<String>("");

				// get the default values
				fillMessage(t, caption, style);

				int msgResult = GuiCommands.messageBox(gridForm, caption.value, translatedText, style.value);
				onProcess(t, msgResult);
			} else if (display == 'S' && t != null)
				// statusbar
				t.displayStatusMessage(text);
		}
		// ack defaults to true; with no task there is no commands processor to set.
		if (this.ack && t != null) {
			t.getCommandsProcessor().setMode(ClientBase.TaskCommandMode.NO_TASKS_OR_COMMANDS);
		}
	}

	/**
	 * A title chosen here stays in the field and is reused on later calls.
	 */
	protected void fillMessage(Task t, Ref<String> caption, Ref<Integer> style) {
		// the title the server sent, else the warning or error title of the messages table
		if (TextUtils.isNullOrEmpty(title))
			title = TextSelector.selectByMode(ClientContext.getInstance().getMessageString(ErrorCodes.ERROR_WARNING_TITLES), "EW", mode);
		caption.value = ClientContext.getInstance().getLanguageData().translate(title);
		// Reset first, since the reference may still hold a caller's value.
		style.value = 0;
		// error icon or warning icon
		style.value |= (mode == 'E') ? 16 : 48;
	}

	/**
	 * Receives the message box result; it is empty here, so subclasses can react to the user's
	 * answer.
	 */
	protected void onProcess(Task t, int msgResult) {
	}

	@Override
	public void setAttribute(String attrName, String attrVal) {
		if (attrName.equals("title"))
			this.title = attrVal;
		else if (attrName.equals("callingtask"))
			this.callingTask = attrVal;
		else if (attrName.equals("errorLogAppend"))
			this.errorLogAppend = XmlTokenizer.parseBoolValue(attrVal);
		else if (attrName.equals("text"))
			this.text = XmlTokenizer.unescape(attrVal);
		else if (attrName.equals("display"))
			this.display = attrVal.charAt(0);
		else if (attrName.equals("mode"))
			this.mode = attrVal.charAt(0);
		else if (attrName.equals("ack"))
			this.ack = XmlTokenizer.parseIntValue(attrVal) == 0 ? false : true;
		else
			super.setAttribute(attrName, attrVal);
	}
}
