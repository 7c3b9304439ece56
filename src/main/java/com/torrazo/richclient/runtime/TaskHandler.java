/*
 * Base class for task handlers: a task's behaviour is routed through hook methods that each take
 * the Task to act on. Many hooks default to no-ops or neutral answers (LookupNode.DEFAULT, null,
 * true, false), while subclasses must supply task setup, event handling, linking, view state, text
 * translation and marking ready. execute first resets property 286 on the form's placement control
 * when the task is active and its own or its parent's context is ready, then calls the overridable
 * updateControl. The static helpers updateEnabled and checkAccess work on any task.
 */
package com.torrazo.richclient.runtime;

import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.datacache.AbstractDataView;
import com.torrazo.richclient.events.Event;
import com.torrazo.richclient.events.Event2;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.unipaas.management.gui.GuiProperty;
import com.torrazo.util.ErrorCodes;

public abstract class TaskHandler {

	public void setVisible(Task task) {
		// By default only the dirty flag is set; subclasses may override to do more.
		task.setDirty(true);
	}
	
	public LookupNode getDefaultResult(Task task) {
		// The default result is the lookup stored under key 'T' in the task's input state.
		return task.getInputState().getLookup('T');
	}
	
	public LookupNode execute(Task task) {
		
		// an active task that is ready (or whose parent is ready) resets the control state (286) of its form
		if (task.isActive() && (task.getTaskContext().isReady() || task.getParentTask().getTaskContext().isReady()))
			task.getForm().getPlacementControl().peekProperty(286).setValue("0");

		// Runs whether or not the reset above happened, so subclasses that override updateControl
		// still get it on every execute.
		updateControl(task);
		
		return LookupNode.DEFAULT;
	}

	public abstract void initTask(Task task);

	protected void	setGuiProperty(Task task, int propId, GuiProperty prop) {
		// Tasks without a form make this a no-op instead of failing on the null form.
		if (task.getForm() == null)
			return;
		
		task.getForm().setPropertyForAll(propId, prop);
	}

	public void	  		onDialog(Task task, FormControl parentDlg) {
	}
	
	public void  		onAttach(Task task, Field field) {

	}

	public abstract void handleEvent(Task task, ArgumentList args);

	public abstract void linkTask(Task task, Task parentTask);

	public void 		onEnabledChanged(Task task, boolean enabled) {
		
	}
	
	public abstract boolean isSupported(int runMode);
	
	public boolean accepts(Event2 event) {
		 // By default a handler accepts no event.
		 return false;
	}
	
	public void 		onEvent(Task task, ArgumentList args) {
		
	}
	
	public abstract AbstractDataView getViewState(Task list);

	public void 		onBeforeLoad(Task task) {
		
	}

	public LookupNode getSuccessResult(Task task) {
		return LookupNode.DEFAULT;
	}

	public void onCancel(Task task) {
		
	}
	
	public void updateControl(Task task) {
		// The cast requires the task's data view to be a cache2 DataView, or a ClassCastException
		// is thrown; the cursor row is set to that view's chunk size.
		task.getTaskContext().getCursor().setRowPosition(((DataView) task.getDataView()).getChunkSize());			
	}

	public abstract String translateText(Task task, String str, Event origin);
	public abstract String translate(String str);
	public abstract void markReady(Task task);
	
	public Task getParentTask(Task task) {
		// By default no parent is reported; WindowTaskHandler overrides this.
		return null;
	}
	
	public static void updateEnabled(Task task) {
		Property prop = task.getProp(619); // 619: enabled property
		// A task with the main flag and a nonzero component index is always hidden; otherwise the
		// property value decides, e.g. main flag with index 2 gives false, with index 0 gives the
		// property's value.
		task.setVisible(task.isMainFlag() && task.getCtlIdx() != 0 ? false : prop.getBooleanValue());		
	}

	
	public static LookupNode checkAccess(Task task) {
		// Layout is prepared before readiness is checked; a task that is not ready gets NO_ACCESS.
		task.prepareLayout();
		
		LookupNode result = task.isReady() ? LookupNode.DEFAULT : new LookupNode(ErrorCodes.NO_ACCESS);
		// The form is inspected only when access was granted and the task's own handler refuses to
		// close it; then a frozen grid table turns the result into NO_ACCESS_FORM, while any other
		// form keeps DEFAULT.
		if (result.isDefault() && !task.getHandler().canClose(task)) {
			
			GridForm grid = task.getForm() instanceof GridForm ? (GridForm)task.getForm() : null;
			if (grid != null && grid.isTableFrozen())
				result = new LookupNode(ErrorCodes.NO_ACCESS_FORM);
		}
		
		return result;
	}
	
	public boolean canClose(Task task) {
		// Returning true means checkAccess skips the grid check unless a subclass overrides this.
		return true;
	}
	
	public void onShown(Task task) {
		
	}
	
	public void onHide(Task task) {
		
	}
	
	public void onReset(Task task) {
		
	}
	
	
	public void onRemove(Task task) {
		
	}

	public void setState(Task task, boolean updateVisibility, boolean updateDataView) {
		task.setState(updateVisibility, updateDataView);
	}

}
