/*
 * Runs a task for a form control picked by a command's task name and control index. execute stores
 * the control's current value in the control's field and passes that field as the only binding.
 * UrlTask then builds and runs the URL.
 */
package com.torrazo.richclient.task;

import com.torrazo.richclient.argument.Argument;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.command.ExecOperCommand;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.task.TaskId;
import com.torrazo.util.GeneralUtils;

public class FormTask extends UrlTask {
	
	FormControl form;
	public FormTask(TaskId context, Command cmd){
		super(context);
		ExecOperCommand execCmd = (ExecOperCommand) cmd;
		// A command of another type fails at the cast above before this check is reached.
		GeneralUtils.assertTrue(execCmd!=null);
		// Resolves the task by name, then its grid form, then the control at the command's index.
		// A form or control of another type throws ClassCastException.
		form = (FormControl) ((GridForm) ((com.torrazo.richclient.runtime.Task) ClientManager.getDataSource().findTask(
				execCmd.getTaskName())).getForm()).getControls().findControl(
				execCmd.getDitIdx());
		setFormName(execCmd.getTaskName());
		setXmlId(getFormName());
		setAutoRefresh(true);
	}

	@Override
	public void execute() {
		Field field = (Field) form.getField();
		String text = ClientManager.getControlText(form);		
		// A displayed text with no matching value gives null, which is stored as a null field
		// value.
		String data = form.findValue(text);
		boolean isNull = (data == null);
		try {
			field.setValueShort(data, isNull, false, false, false);
		} catch (Exception e) {
			// A failed set is only printed; the field is still bound and the task still runs.
			e.printStackTrace();
		}
		Argument arg = new Argument(field);
		setBindings(new ArgumentList(arg));
		super.execute();
	}

}
