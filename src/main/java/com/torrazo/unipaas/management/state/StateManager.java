/*
 * Maps internal event ids to an enabled flag for one task, and ids never set count as enabled. The
 * setters write single ids or fixed groups. update derives the edit and rich-edit groups from the
 * current control. isEventAllowed adds the rule that edit events need the task's form. The suspend
 * flag is only stored here for callers of isRefreshSuspended.
 */
package com.torrazo.unipaas.management.state;

import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.task.AbstractTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps, for a task, which internal events (actions) are enabled. The editing actions follow the
 * current control of the task: they are enabled while it is a text that can be edited.
 */
public class StateManager {
	/** cut, undo editing, clear value, copy, paste, select all */
	private static final int[] EDIT_EVENTS      = { 11, 180, 129, 239, 240, 286 };
	/** colors, change font, indent, bullet, unindent, left, right, center */
	private static final int[] RICH_EDIT_EVENTS = { 79, 213, 215, 216, 255, 256, 257, 258 };
	/** wide, begin next line */
	private static final int[] FLAG_EVENTS      = { 35, 61 };

	private final AbstractTask       task;
	/**
	 * Only ids that were set are stored, so a missing key means enabled and the map never has to
	 * be filled in advance.
	 */
	private final Map<Integer, Boolean> states = new HashMap<Integer, Boolean>();
	private boolean                  suspendRefresh;   // the menus are not refreshed on changes

	public StateManager(AbstractTask task) {
		this.task = task;
	}

	/**
	 * Enables or disables one event.
	 */
	public void setProperty(int eventId, boolean enabled) {
		states.put(eventId, enabled);
	}

	/**
	 * Enables or disables the editing events.
	 */
	public void setState(boolean enabled) {
		setAll(EDIT_EVENTS, enabled);
	}

	/**
	 * Enables or disables the rich edit (font, paragraph) events.
	 */
	public void setRichEditState(boolean enabled) {
		setAll(RICH_EDIT_EVENTS, enabled);
	}

	/**
	 * Enables or disables the events of a control's flags (wide, begin next line).
	 */
	public void setFlagState(boolean enabled) {
		setAll(FLAG_EVENTS, enabled);
	}

	private void setAll(int[] eventIds, boolean enabled) {
		for (int eventId : eventIds)
			states.put(eventId, enabled);
	}

	/**
	 * Enables or disables one event (the flag of the action).
	 */
	public void setFlag(int eventId, boolean enabled) {
		setProperty(eventId, enabled);
	}

	/**
	 * @return the flag of the action: false only when the event was disabled
	 */
	public boolean getFlag(int eventId) {
		return isEventEnabled(eventId);
	}

	/**
	 * While suspended, changes of the states are not shown in the menus.
	 */
	public void setSuspendRefresh(boolean suspend) {
		suspendRefresh = suspend;
	}

	public boolean isRefreshSuspended() {
		return suspendRefresh;
	}

	/**
	 * @return false only when the event was disabled
	 */
	public boolean isEventEnabled(int eventId) {
		Boolean state = states.get(eventId);
		// The null check comes first, so a missing key means enabled instead of failing on
		// unboxing. For example, id 11 gives true before any call and false after setState(false).
		return state == null || state;
	}

	/**
	 * An event may be raised when it is enabled; an editing event needs the task's form as well.
	 */
	public boolean isEventAllowed(int eventId) {
		if (!isEventEnabled(eventId))
			return false;
		// Both groups are searched one id at a time. For an edit or rich-edit id, a task without a
		// form refuses the event, while a null task allows it.
		if (contains(EDIT_EVENTS, eventId) || contains(RICH_EDIT_EVENTS, eventId))
			return task == null || task.getForm() != null;
		return true;
	}

	private static boolean contains(int[] eventIds, int eventId) {
		for (int id : eventIds) {
			if (id == eventId)
				return true;
		}
		return false;
	}

	/**
	 * Sets the editing states from the given current control of the task.
	 */
	public void update(ControlBase currentPanel) {
		// Editable needs a non-null control that is a text control and modifiable; the && order
		// keeps the later calls from running on null.
		boolean editable = currentPanel != null && currentPanel.isTextControl() && currentPanel.isModifiable(true);
		setState(editable);
		// Rich edit is enabled only when the control is editable and also a rich edit control.
		// Reusing editable keeps isRichEditControl from being called on a null control.
		setRichEditState(editable && currentPanel.isRichEditControl());
	}
}
