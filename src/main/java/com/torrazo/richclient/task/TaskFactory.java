/*
 * Turns client commands into Task objects to be executed. createCommand chooses a builder by the
 * command's class, and EventCommands are further chosen by their event number. Most builders
 * produce a UrlTask holding a task id, bindings, a form name and an XML id. The ids come from
 * operation options, menu items or control properties. A command or event with no builder throws
 * UnsupportedOperationException.
 */
package com.torrazo.richclient.task;

import com.prirara.java.elemnts.ObjectUtils;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.command.CloseCommand;
import com.torrazo.richclient.command.EventCommand;
import com.torrazo.richclient.command.ExecMenuCommand;
import com.torrazo.richclient.command.ExecOperCommand;
import com.torrazo.richclient.command.NoopCommand;
import com.torrazo.richclient.command.SelectCommand;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.gui.ProgramItem;
import com.torrazo.unipaas.management.task.TaskId;
import com.torrazo.util.Logger;

public class TaskFactory {
	public Task createCommand(final Command cmd) {
				// Checked in this order, so a command matching more than one class takes the first
				// branch.
				if (cmd instanceof ExecOperCommand) {
					return createFromRequest((ExecOperCommand) cmd);
				} else if (cmd instanceof EventCommand) {
					return createCommandByType((EventCommand) cmd);
				} else if (cmd instanceof ExecMenuCommand) {
					return createRunCommand((ExecMenuCommand) cmd);
				} else if (cmd instanceof NoopCommand) {
					return createNoOp(cmd);
				}
				// The command is logged before the exception, so its text is kept.
				Logger.getLogger().log(String.format("Unsupported command: %s", cmd.toString()));
				throw new UnsupportedOperationException();
	}

	private Task createNoOp(Command cmd) {
		// The command is not used; every NoopCommand deactivates all tasks.
		return new CloseAllTask();
	}
	public Task createRunCommand(ExecMenuCommand cmd) {
		com.torrazo.richclient.runtime.Task task;
		task = MGDataManager.getInstance().findTask(cmd.getMenuComp());
		
		ProgramItem programItem = (ProgramItem) ClientManager.getMenuBuilder().findMenu(task).getItem(cmd.buildFocusAttributes());
		// The id is built from the menu item's control and program indexes, with 0 and true as the
		// fixed remaining parts.
		TaskId id = new TaskId(programItem.ctlIndex, programItem.prgIndex, 0, true);
	
		ArgumentList args = resolveDisplayLinks(cmd, programItem, task);
		UrlTask t = new UrlTask(id);
		t.setBindings(args);
		t.setFormName(cmd.getTaskName());
		t.setXmlId(cmd.getTaskName());
		return t;
	}
	
	private ArgumentList resolveDisplayLinks(Command cmd,
			ProgramItem programItem,
			com.torrazo.richclient.runtime.Task parentTask) {
		// Stays null when neither source of arguments applies.
		ArgumentList args = null;
		ExecOperCommand operCmd = ObjectUtils.tryCast(ExecOperCommand.class, cmd);
		// Bindings from operation options win over the program item's argument names.
		if (operCmd != null
				&& operCmd.getOperOptions()  != null) {
			args = operCmd.getOperOptions().getBindings();
		}
		else if (programItem.argNames != null) {
			args = new ArgumentList();
			for (String arg : programItem.argNames) {
				com.torrazo.richclient.argument.Argument a = new com.torrazo.richclient.argument.Argument();
				try {
					// Each argument name is resolved against the parent task. An argument whose
					// fill fails is still added.
					a.fillData(arg, parentTask);
				} catch (Exception e) {
					e.printStackTrace();
				}
				args.addArgument(a);
			}
		}
		return args;
	}

	/**
	 * Operation options take priority over the control index. A call that is not by name runs the
	 * program of the options' definition id (its control and program index).
	 */
	private Task createFromRequest(ExecOperCommand cmd) {
		if (cmd.getOperOptions()  != null) {
			if (cmd.getOperOptions().isByName()) {
				String taskXMLName;
				taskXMLName = cmd.getOperOptions().getFormName();
				if (!TextUtils.isEmpty(cmd.getOperOptions().getTagList())) {
					// With a tag list, the form name serves as both the form name and the XML id.
					UrlTask t = new UrlTask(cmd.getOperOptions().getTaskId());
					t.setFormName(taskXMLName);
					t.setXmlId(taskXMLName);
					t.setTagList(cmd.getOperOptions().getTagList());
					t.setBindings(cmd.getOperOptions().getBindings());
					return t;
				}
				else {
					// Without a tag list, the form name becomes the root task's id of the task
					// found under the XML name. The XML id keeps that name.
					String taskName = ((com.torrazo.richclient.runtime.Task) MGDataManager.getInstance().
							findTaskInfo(taskXMLName)).getRootTask().getTaskId();			
					UrlTask t = new UrlTask(cmd.getOperOptions().getTaskId());
					t.setBindings(cmd.getOperOptions().getBindings());
					// Replaces the task id the constructor stored as execution context.
					t.setExecutionContext(cmd.getOperOptions().getExecutionContext());
					t.setFormName(taskName);
					t.setXmlId(taskXMLName);
					return t;
				}
			}
			// A call that is not by name uses the command's own task name for both names.
			UrlTask t = new UrlTask(cmd.getOperOptions().getTaskId());
			t.setBindings(cmd.getOperOptions().getBindings());
			t.setFormName(cmd.getTaskName());
			t.setXmlId(cmd.getTaskName());
			return t;
		}
		else if (cmd.getDitIdx() != Integer.MIN_VALUE) {
			TaskId context = buildExecutionContext(cmd);
			FormTask f = new FormTask(context, cmd);
			return f;
		}
		throw new UnsupportedOperationException();
	}

	private Task createDirectTask(CloseCommand closeCmd) {
		com.torrazo.richclient.runtime.Task task = (com.torrazo.richclient.runtime.Task) 
			ClientManager.getDataSource().findTask(closeCmd.getTaskName());
		GridForm form = (GridForm) task.getForm();
		FormControl control = (FormControl) form.getControls().findControl(closeCmd.getControlName());
		// The task id comes from property 183 of the named control. Bindings and window mode come
		// from the same control.
		Property prop = control.getProperty(183);
		UrlTask t = new UrlTask(prop.getCtlInfo());
		t.setBindings(control.getDisplayData());
		t.setFormName(task.getTaskId());
		t.setXmlId(task.getTaskId());
		t.setWindowMode(control.getWindowMode());
		return t;
	}
	
	private TaskId buildExecutionContext(ExecOperCommand cmd) {
		com.torrazo.richclient.runtime.Task task = (com.torrazo.richclient.runtime.Task) 
			ClientManager.getDataSource().findTask(cmd.getTaskName());
		GridForm form = (GridForm) task.getForm();
		FormControl control = (FormControl) form.getControls().findControl(cmd.getDitIdx());
		// The execution context is the control info of property 58 of the control at the command's
		// index.
		Property prop = control.getProperty(58);
		return prop.getCtlInfo();
	}

	private Task createCommandByType(EventCommand evt) {
		Task t;
		switch (evt.getMagicEvent()) {
			// Events 14 and 340 both build a NamedTask from the task name.
			case 14:
				t = new NamedTask(evt.getTaskName());
				break;
			case 340:
				t = new NamedTask(evt.getTaskName());
				break;
			case 387:
				// Casts the event to the command class for its event number; an event of another
				// class throws ClassCastException.
				t = new SelectTask((SelectCommand) evt);
				break;
			case 545:
				t = createDirectTask((CloseCommand) evt);
				break;
			default: 
				throw new UnsupportedOperationException();
		}		
		return t;
	}

}
