package com.torrazo.richclient.events;

import com.torrazo.richclient.runtime.Task;

import java.util.List;

/**
 * Walks the event handlers that may handle an event: the handlers of the event's task first, then
 * those of its parent tasks, in their order. Each handler decides by its scope and binding whether
 * it takes the event.
 */
public class RequestChain {

    private Event2 event;

    // task whose handlers are being walked, and the index of the next handler to check there
    private Task currentTask;
    private int nextIndex;

    public RequestChain() {
        event = null;
        currentTask = null;
        nextIndex = 0;
    }

    /**
     * Starts the walk for the given event, from the first handler of the event's task.
     */
    public void setEvent(Event2 event) {
        this.event = event;
        currentTask = (event != null) ? event.getTask() : null;
        nextIndex = 0;
    }

    public Event2 getEvent() {
        return event;
    }

    /**
     * Returns the next handler that takes the event, or null when the chain is exhausted.
     */
    public EventHandler getNextHandler() {
        if (event == null) {
            return null;
        }
        while (currentTask != null) {
            List<EventHandler> handlers = currentTask.getHandlers();
            int count = (handlers != null) ? handlers.size() : 0;
            while (nextIndex < count) {
                EventHandler handler = handlers.get(nextIndex++);
                if (handler != null && takesEvent(handler)) {
                    return handler;
                }
            }
            currentTask = currentTask.getParentTask();
            nextIndex = 0;
        }
        return null;
    }

    /**
     * Goes on with the given event (the one a handler was run on) from the current position, so
     * the handlers already run are not run again.
     */
    public EventHandler restartFrom(Event2 event) {
        this.event = event;
        if (currentTask == null && event != null) {
            currentTask = event.getTask();
            nextIndex = 0;
        }
        return getNextHandler();
    }

    private boolean takesEvent(EventHandler handler) {
        return handler.matchesEvent(event) || handler.canHandle(event) || handler.matchesGlobal(event)
                || (handler.isOnNamedObject() && handler.matchesGlobalOnObject(event));
    }
}
