package com.torrazo.richclient.events;

import com.torrazo.unipaas.management.events.EventsManager;

/**
 * The context an event is handled in: the state of the events manager (record update, editing, ...)
 * that was current when the event was raised.
 */
public class EventContext {

    public final StateInfo stateInfo;

    public EventContext() {
        stateInfo = new StateInfo();
    }

    public EventContext(EventsManager.Event lastState) {
        stateInfo = new StateInfo();
        stateInfo.setLastState(lastState);
    }

    /**
     * The state the events manager was in before the event.
     */
    public static class StateInfo {

        private EventsManager.Event lastState = EventsManager.Event.NONE;

        public EventsManager.Event getLastState() {
            return lastState;
        }

        public void setLastState(EventsManager.Event lastState) {
            this.lastState = (lastState == null) ? EventsManager.Event.NONE : lastState;
        }
    }
}
