/*
 * Key for menu actions whose equality and hash rest only on the event id, so two actions with the
 * same id but different names are equal.
 */
package com.torrazo.unipaas.gui;

/**
 * An action that menu items can be bound to, identified by its internal event code; a menu looks
 * up the items bound to an action to find the one to run (GuiForm.getActiveMenuItem).
 */
public class MenuAction {
    private final int eventId;
    private final String name;

    public MenuAction(int eventId) {
        this(eventId, null);
    }

    public MenuAction(int eventId, String name) {
        this.eventId = eventId;
        this.name = name;
    }

    public int getEventId() {
        return eventId;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MenuAction && ((MenuAction) obj).eventId == eventId;
    }

    @Override
    public int hashCode() {
        return eventId;
    }

    @Override
    public String toString() {
        // Falls back to the id's decimal text when no name was given; for example, new
        // MenuAction(12) prints 12.
        return name != null ? name : String.valueOf(eventId);
    }
}
