/*
 * Maps a control's target-task property text to a constant.
 */
package com.torrazo.util.enums;

/**
 * Which task a control's event runs in: the control's own task, or the task that has the focus.
 * The control property holds the code as text; anything but "1" means the control's task.
 */
public enum TargetTask {
	CONTROL_TASK, TASK_IN_FOCUS;

	public static TargetTask fromValue(String value) {
		// Surrounding spaces are trimmed, so " 1 " gives TASK_IN_FOCUS, and null gives
		// CONTROL_TASK.
		return value != null && value.trim().equals("1") ? TASK_IN_FOCUS : CONTROL_TASK;
	}
}
