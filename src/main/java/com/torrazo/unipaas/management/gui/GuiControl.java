/*
 * Lets the GUI layer read a control's tab page and its boolean properties by property id while it
 * builds the view.
 */
package com.torrazo.unipaas.management.gui;

/**
 * What the GUI low layer reads of a control's model when it creates the control's view.
 */
public interface GuiControl {
    /**
     * @return the page of the tab control the control is on (0 when none)
     */
    int getTabPageNumber();

    boolean getBooleanProperty(int propId);
}
