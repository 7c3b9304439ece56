/*
 * Adds the task's control index and whether it is interactive to what TaskInfo gives.
 */
package com.torrazo.unipaas.management.tasks;

import com.torrazo.unipaas.management.task.TaskInfo;

/**
 * A task as seen by the code that formats and assigns values for it.
 */
public interface ITask extends TaskInfo {
	/** the control (component) index of the task */
	int getCtlIdx();

	boolean isInteractive();
}
