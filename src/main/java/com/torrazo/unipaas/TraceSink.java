/*
 * Tracing callback for task mode changes; the default notifyDisplayMode boxes the primitive handle
 * into a Long and forwards it to onTaskModeChange unchanged.
 */
package com.torrazo.unipaas;

/**
 * Receives the changes of a task's mode (query, modify, create ...) for tracing (the flow monitor).
 */
public interface TraceSink {
    void onTaskModeChange(Long fullTaskId, char taskMode);

    /**
     * The display mode of a task changed.
     */
    default void notifyDisplayMode(long taskHandle, char displayMode) {
        onTaskModeChange(Long.valueOf(taskHandle), displayMode);
    }
}
