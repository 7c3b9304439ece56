package com.torrazo.unipaas.management.task;

/**
 * The source of the open tasks that the GUI layer reaches tasks through.
 */
public interface DataSource extends TaskInfoSource {
	/**
	 * @return the task with the given handle and control (component) index, or null
	 */
	TaskInfo getTask(long taskHandle, int ctlIdx);

	/**
	 * @return the task with the given task id, or null
	 */
	TaskInfo getTask(String taskId);

	/**
	 * @return the task with the given name (task tag), or null
	 */
	TaskInfo findTask(String taskName);
}
