/*
 * Keeps per-action enabled states and queue priorities in two maps, and forwards control and task
 * events to the session's EventsManager, which it looks up from ClientContext on every call. An
 * action that was never set counts as enabled, and an event never given a priority uses NORMAL's
 * code. setEnabled() calls the onActionStateChanged() hook only when refresh is asked for and the
 * state really changes; the hook does nothing here. The cancelled and forced-refresh flags are
 * only stored here for callers to set and read.
 */
package com.torrazo.unipaas.management.events;

import com.torrazo.richclient.ClientContext;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.util.ActionParams;
import com.torrazo.util.enums.Priority;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps which actions (internal events) are enabled and with which priority they are queued, and
 * queues the events of controls and tasks with the events manager. Each task has one for its own
 * actions; the events manager of the session is the one the GUI layer uses.
 */
public class ActionManager {
	/**
	 * A missing key means enabled; only an explicit false disables an action.
	 */
	private final Map<Integer, Boolean> enabled    = new HashMap<Integer, Boolean>();
	private final Map<Integer, Integer> priorities = new HashMap<Integer, Integer>();
	private boolean                  cancelled;
	private boolean                  forcedRefresh;

	public ActionManager() {
	}

	// ------------------------------------------------------------------ action states

	/** enables or disables an action */
	public void enable(int actionId, boolean enable) {
		enabled.put(actionId, enable);
	}

	/**
	 * Enables or disables an action; with refresh the menus of the current task show the change
	 * at once.
	 */
	public void setEnabled(int actionId, boolean enable, boolean refresh) {
		// Compared before storing, so a repeated call with the same state does not reach the hook.
		boolean changed = isEnabled(actionId) != enable;
		enable(actionId, enable);
		if (refresh && changed)
			onActionStateChanged(actionId, enable);
	}

	/**
	 * Called when a change of an action's state must be shown; the events manager of the session
	 * refreshes the menus.
	 */
	protected void onActionStateChanged(int actionId, boolean enable) {
	}

	/** @return false only when the action was disabled */
	public boolean isEnabled(int actionId) {
		Boolean state = enabled.get(actionId);
		// Example: an id never set gives true; after enable(id, false) it gives false.
		return state == null || state;
	}

	/** @return true when the event may be raised now: it is not disabled */
	public boolean isAllowed(int eventType) {
		return isEnabled(eventType);
	}

	public void setPriority(int eventType, int priority) {
		priorities.put(eventType, priority);
	}

	/** @return the priority code the event is queued with */
	public int getPriority(int eventType) {
		Integer priority = priorities.get(eventType);
		// Falls back to NORMAL's code when no priority was set for the event.
		return priority != null ? priority : Priority.NORMAL.getCode();
	}

	/** @return true when the last action was cancelled */
	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean value) {
		cancelled = value;
	}

	/** @return true while controls are refreshed whether or not their values changed */
	public boolean isForcedRefresh() {
		return forcedRefresh;
	}

	public void setForcedRefresh(boolean value) {
		forcedRefresh = value;
	}

	// ------------------------------------------------------------------ queueing events

	/** the events manager of the session */
	protected EventsManager getEventsManager() {
		// Read from ClientContext on each call; as a protected method, a subclass can override
		// where events go.
		return ClientContext.getInstance().getEventsManager();
	}

	/** queues an action of a control with the given priority code */
	public void enqueueAction(ControlBase control, int action, int priority) {
		// Maps the int code back to a Priority by scanning all constants. An unknown code stays
		// NORMAL, and if two constants share a code the later one wins.
		Priority prio = Priority.NORMAL;
		for (Priority p : Priority.values()) {
			if (p.getCode() == priority)
				prio = p;
		}
		getEventsManager().postDataEvent(control, action, prio);
	}

	/** queues an event of a task (a menu or key action) */
	public void addTaskEvent(AbstractTask task, int code) {
		// Makes the same call as addInternalEvent(); the two differ only in name.
		getEventsManager().postEvent(task, code);
	}

	/** queues an internal event of a task */
	public void addInternalEvent(AbstractTask task, int code) {
		getEventsManager().postEvent(task, code);
	}

	/** queues an event of a control on the given line */
	public void addControlEvent(ControlBase ctrl, int code, int line) {
		// The line is passed as the int value of postDeferredEvent().
		getEventsManager().postDeferredEvent(ctrl, code, line);
	}

	/** queues an event of a control that carries a text */
	public void addControlTextEvent(ControlBase ctrl, int code, String text) {
		getEventsManager().postTextEvent(ctrl, code, text);
	}

	/** queues an event of a control that carries data */
	public void addControlEventWithArgs(ControlBase ctrl, int code, int line, Object[] data) {
		// The event code is passed as intValue and the line as programId of postArgsEvent().
		getEventsManager().postArgsEvent(ctrl, code, line, data);
	}

	/** queues an event of a control on a line of its table */
	public void postEvent(ControlBase ctrl, int line, int code) {
		// Takes the line before the code, in the same order as addInternalEventAtLine().
		getEventsManager().addInternalEventAtLine(ctrl, line, code);
	}

	/** queues a keyboard event of a control or a form */
	public void addKeyboardEvent(GuiForm form, ControlBase target, GuiEnums.KeyModifier keyModifiers, int keyCode, int line,
			int column, String text, ActionParams params, boolean isHeader, String other, int eventToRaise) {
		// Forwarded unchanged, every argument in the same order.
		getEventsManager().addKeyboardEvent(form, target, keyModifiers, keyCode, line, column, text, params, isHeader,
				other, eventToRaise);
	}
}
