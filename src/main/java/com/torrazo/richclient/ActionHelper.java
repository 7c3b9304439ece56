/*
 * Tracks which control and task hold the focus for the events manager, keeps the pending changes,
 * and shows message-table messages. Focus questions are answered by reading the focus state that
 * ClientContext holds, falling back to the last focused task when no control has the focus.
 * Controls queued with addPending are repainted together by processPending or update. The hidden
 * form is a single static slot that closeForm clears when its form is closed.
 */
package com.torrazo.richclient;

import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.gui.low.ControlKey;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.GuiForm;

import java.util.ArrayList;

/**
 * Helpers of the events manager around the focused control: which control
 * has the focus and which had it last, the form kept hidden while a window
 * is replaced, confirmations, and the controls whose changes wait to be
 * applied.
 */
public class ActionHelper {
	/** message box styles: yes/no question, and the answer "yes" */
	private static final int STYLE_YES_NO_QUESTION = 4 | 32;
	private static final int ANSWER_YES = 6;
	/**
	 * Style that validate passes when it shows an error text.
	 */
	private static final int STYLE_ERROR = 16;

	/**
	 * Created on the first getInstance call; only the pending list lives in the instance, while
	 * the focus helpers and the hidden form are static.
	 */
	private static ActionHelper instance;

	private static FormControl hiddenForm;

	/**
	 * Holds each control at most once, because addPending checks for it first; every access to it
	 * holds this instance's lock.
	 */
	private final ArrayList<FormControl> pending = new ArrayList<FormControl>();

	private ActionHelper() {
	}

	/**
	 * Synchronized so that two threads cannot create two instances, each with its own pending
	 * list.
	 */
	public static synchronized ActionHelper getInstance() {
		if (instance == null)
			instance = new ActionHelper();
		return instance;
	}

	// ------------------------------------------------------------------ focus

	/** the control that has the focus */
	public static FormControl getFocusedControl() {
		return ClientContext.getInstance().getFocusedControl();
	}

	/** the control that has the focus, else the one last parked on in the focused task */
	public static FormControl getActiveControl() {
		FormControl control = getFocusedControl();
		// With no focused control, the last focused task's last parked control stands in, so the
		// result is still a control between focus changes.
		if (control == null) {
			Task task = ClientContext.getInstance().getLastFocusedTask();
			if (task != null)
				control = task.getLastParkedControl();
		}
		return control;
	}

	/** the control the events manager works on: the focused one */
	public static FormControl getCurrentControl() {
		return getActiveControl();
	}

	/** the control that had the focus last in the last focused task */
	public static FormControl getLastFocusedControl() {
		Task task = ClientContext.getInstance().getLastFocusedTask();
		FormControl control = task != null ? task.getLastFocusedControl() : null;
		// Uses the opposite order to getActiveControl: the task's last focused control comes
		// first, and the focused control is used only when the task has none.
		return control != null ? control : getFocusedControl();
	}

	/** the id of the current control, -1 when no control has the focus */
	public static int getCurrentId() {
		FormControl control = getActiveControl();
		return control != null ? control.getControlId() : -1;
	}

	/** the form of the current control */
	public static GridForm getCurrent() {
		FormControl control = getActiveControl();
		GuiForm form = control != null ? control.getForm() : null;
		if (form == null) {
			Task task = ClientContext.getInstance().getLastFocusedTask();
			form = task != null ? task.getForm() : null;
		}
		// A form that is not a GridForm, or no form at all, gives null.
		return form instanceof GridForm ? (GridForm) form : null;
	}

	/** makes the task the owner of the focus, on the given control (null: its last parked one) */
	public static void setFocusOwner(Task task, FormControl control) {
		ClientContext context = ClientContext.getInstance();
		// Setting the task first matters, because setFocusedControl below may replace it with the
		// task that owns the target's form; a null task keeps the last focused task unchanged.
		context.setFocusedTask(task);
		FormControl target = control != null ? control : (task != null ? task.getLastParkedControl() : null);
		context.setFocusedControl(target);
		// Records the target as the task's parked control, so a later getActiveControl without
		// focus returns it.
		if (task != null && target != null)
			task.setLastParkedControl(target);
	}

	/** the control that a control key names: its model, or the control at the key's index in the key's form */
	public static FormControl findFormControl(ControlKey key) {
		// A key whose model is itself a FormControl wins; otherwise the control is looked up by
		// the key's index in its window, when that window is a GuiForm.
		if (key != null && key.getModel() instanceof FormControl)
			return (FormControl) key.getModel();
		if (key == null || !(key.getWindow() instanceof GuiForm))
			return null;
		ControlBase control = ((GuiForm) key.getWindow()).getControlAt(key.getIndex());
		return control instanceof FormControl ? (FormControl) control : null;
	}

	/** the form that is kept while its window is replaced, so that the focus can return to it */
	public static FormControl getHiddenForm() {
		return hiddenForm;
	}

	public static void setHiddenForm(FormControl form) {
		hiddenForm = form;
	}

	// ------------------------------------------------------------------ messages

	public static MessageBox getMessageBox() {
		return new MessageBox();
	}

	/** shows the messages of the message table */
	public static class MessageBox {
		/** shows the message of the code and returns the button the user chose */
		public int show(GuiForm form, String messageCode, int style) {
			String text = ClientContext.getInstance().getMessageString(messageCode);
			// Falls back to the code itself as the shown text when the message table has no entry
			// for it.
			return GuiCommands.showMessageBox(form, "", text != null ? text : messageCode, style);
		}
	}

	/** asks the user to confirm the message of the code; true for "yes" */
	public boolean confirm(GridForm form, String messageCode) {
		// Any button other than the "yes" answer, including closing the box, gives false.
		return getMessageBox().show(form, messageCode, STYLE_YES_NO_QUESTION) == ANSWER_YES;
	}

	/** shows the error of the code, if any; true when the code is the "no error" code or empty */
	public boolean validate(GridForm form, String messageCode) {
		// A null code skips the lookup; a code with no text, or an empty text, counts as passing
		// and shows nothing.
		String text = messageCode != null ? ClientContext.getInstance().getMessageString(messageCode) : null;
		if (text == null || text.length() == 0)
			return true;
		getMessageBox().show(form, messageCode, STYLE_ERROR);
		return false;
	}

	// ------------------------------------------------------------------ pending changes

	/** keeps a control whose change is applied by the next processPending */
	public synchronized void addPending(FormControl control) {
		if (control != null && !pending.contains(control))
			pending.add(control);
	}

	/** applies the kept changes: each control repaints its value */
	public void processPending() {
		ArrayList<FormControl> controls;
		// Copies and clears under the lock, then repaints outside it, so refreshDirect can call
		// addPending without deadlock; controls added meanwhile wait for the next call.
		synchronized (this) {
			controls = new ArrayList<FormControl>(pending);
			pending.clear();
		}
		for (FormControl control : controls)
			control.refreshDirect();
	}

	/** refreshes the focused control and applies the pending changes */
	public void update() {
		FormControl control = getFocusedControl();
		// The focused control is queued with the others, so one pass repaints it and all earlier
		// pending controls.
		if (control != null)
			addPending(control);
		processPending();
	}

	/** drops a control's pending change and restores its shown value */
	public void resetControl(ControlBase control) {
		synchronized (this) {
			// Dropped before the reset, so a later processPending does not repaint it over the
			// restored value.
			pending.remove(control);
		}
		ClientManager.resetControl(control, -1);
	}

	/** closes a task's form; for the first task of the active window the window goes too */
	public void closeForm(GridForm form, boolean firstTask) {
		if (form == null)
			return;
		// Clears the hidden form when it belongs to the closed form, so getHiddenForm never
		// returns a control of a closed window.
		if (hiddenForm != null && hiddenForm.getForm() == form)
			hiddenForm = null;
		ClientManager.closeForm(form, form.getFormContext(), firstTask);
	}
}
