package com.torrazo.richclient.control;

import com.torrazo.richclient.runtime.Task;

/**
 * A control as the task that owns it sees it: the subform state that a
 * field's record descriptor reads.
 */
public interface TaskControl {
	/** the task whose form holds the control */
	Task getOwnerTask();

	/** true when the control's subform task is open */
	boolean isOpened();

	/** true when the control waits for a refresh */
	boolean isRefreshPending();

	/** true when the control's subform is hidden */
	boolean isSubformHidden();

	/** blocks or allows the refresh of the control */
	void setRefreshBlocked(boolean blocked);
}
