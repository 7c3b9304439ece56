package com.torrazo.unipaas.management.task;

/**
 * Read-only view of a task's identity and settings, as returned by getTaskInfo and getTaskInfoAt.
 */
public interface TaskInfo {
     int getTaskIsn();
     String getTaskId();
     char getNullArithmetic();
     char getDisplayMode();
}
