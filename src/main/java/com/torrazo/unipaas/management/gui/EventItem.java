/*
 * Holds the settings of a menu entry that raises an event, as public fields a caller fills in,
 * plus a private internal event code set through setInternalEventId. The constructor gives the
 * USER_EVENT item type, and getEventId reports the stored code only while the inherited item type
 * reads INTERNAL_EVENT.
 */
package com.torrazo.unipaas.management.gui;

import com.torrazo.unipaas.gui.KeyboardItem;

import java.util.ArrayList;

/**
 * A menu entry that raises an event: an internal event (by its code), a system event (a key) or
 * a user event of a task (by its number).
 */
public class EventItem extends MenuItem2 {
    public int helpId;
    public String prompt;
    public String destinationContext;
    public ArrayList<String> arguments;
    /** the name of the task that defines the user event */
    public String parentName;
    /** number of the user event in its task, counted from 1 */
    public int userEventNumber;
    /** component of the task that defines the user event */
    public int publicComp;
    /** the key of a system event */
    public KeyboardItem keyboardItem;
    /** the kind of the event when it is not the level of the menu (0: use the menu's level) */
    public int eventKind;

    private int internalEventId;

    public EventItem(MgMenu menu) {
        super(MenuItemType.USER_EVENT, menu);
    }

    public void setInternalEventId(int id) {
        internalEventId = id;
    }

    public int getInternalEventCode() {
        // Returns the stored code whatever the item type is, unlike getEventId, which gives 0 for
        // other types.
        return internalEventId;
    }

    /**
     * @return the code of the internal event, 0 for other events
     */
    public int getEventId() {
        return getItemType() == MenuItemType.INTERNAL_EVENT ? internalEventId : 0;
    }
}
