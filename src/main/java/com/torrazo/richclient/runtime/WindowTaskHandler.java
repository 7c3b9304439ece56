/*
 * Handler for window tasks: it returns false from isSupported for every run mode, passes text
 * through unchanged and takes view state from the task context's data view. execute asks for the
 * window to be shown when the context is not ready, runs the base execute, then sets the window
 * property on the form and makes the window modal when the task's MGData is modal.
 */
package com.torrazo.richclient.runtime;

import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.cache2.FieldsTable;
import com.torrazo.richclient.command.SelectCommand;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.datacache.AbstractDataView;
import com.torrazo.richclient.events.Event;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.gui.WindowProperty;

public class WindowTaskHandler extends TaskHandler {
	@Override
	public AbstractDataView getViewState(Task task) {
		return task.getTaskContext().getDataView();
	}
	
	@Override
	public boolean isSupported(int runMode) {
		return false;
	}
	
	@Override
	public String translateText(Task task, String str, Event origin) {
		return str;
	}
	
	@Override
	public void initTask(Task task) {
	}
	
	@Override
	public String translate(String str) {
		return str;
	}
	
	@Override
	public void markReady(Task task) {
		task.setReady(true);
		
	}
	@Override
	public void linkTask(Task task, Task parentTask) {
		FieldsTable fields = (FieldsTable)task.getDataView().getFields();
		// Linking only clears the client descriptors of the task's fields table.
		fields.clearClientDescriptors();
		

	}
	@Override
	public void handleEvent(Task task, ArgumentList args) {
		// Display data is copied from the placement control only for an active task whose parent's
		// or own context is ready.
		if (task.isActive() && (task.getParentTask().getTaskContext().isReady() || task.getTaskContext().isReady() )) 
			task.setDisplayData(((FormControl)task.getForm().getPlacementControl()).getDisplayData());
	}


	@Override
	public void onCancel(Task task) {
		// Cancelling records the CANCEL action in the task's input state.
		task.getInputState().setAction(SelectCommand.Action.CANCEL);
	}
	@Override
	public Task getParentTask(Task task) {
		// With a transaction state the transaction's owner task is returned; without one, the task
		// itself.
		return task.getTaskContext().getDataView().getTransactionState() != null ?
				task.getTaskContext().getDataView().getTransactionState().getOwnerTask() : task;
	}

	@Override
	public LookupNode execute(Task task) {
		if (!task.getTaskContext().isReady())
			task.setShowWindow(true);
		LookupNode result = super.execute(task);
		setGuiProperty(task, 303, new WindowProperty(task.getForm())); // 303: windows property
		// The modal type is applied only when a form exists, matching the form check in
		// setGuiProperty.
		if (task.getMGData().isModal() && task.getForm() != null)
			task.getForm().setWindowType(GuiEnums.WindowType.MODAL);
		return result;
	}
	
}
