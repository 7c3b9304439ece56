package com.torrazo.unipaas.management.task;

/**
 * Finds the information of the tasks that are open.
 */
public interface TaskInfoSource {
	/** the task with the given name (task tag), or null */
	TaskInfo findTaskInfo(String name);

	/** the task with the given id in the given data index, or null */
	TaskInfo findTaskInfoById(long guid, int mgDataIndex);
}
