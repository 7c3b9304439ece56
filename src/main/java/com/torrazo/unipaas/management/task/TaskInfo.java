package com.torrazo.unipaas.management.task;

/**
 * Read-only view of a task's identity and settings, as returned by getTaskInfo and getTaskInfoAt.
 */
public interface TaskInfo {
     int getTaskIsn();
     String getTaskId();
     char getNullArithmetic();
     char getDisplayMode();
     /** the context (component) index that values of the task are formatted in */
     int getContextIndex();
     /** the mode of the task: 'M' modify, 'C' create, 'Q' query, 'D' delete */
     char getTaskMode();
}
