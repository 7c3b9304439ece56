/*
 * Lets a form push layout property values by id into a control that holds others, and read them
 * back as Property objects once isAvailable is true.
 */
package com.torrazo.unipaas.management.gui;

import com.torrazo.richclient.control.Property;

/**
 * A control that lays out the controls it holds (a frame of a frame set, a container): the form
 * hands its layout properties on to it.
 */
public interface LayoutManager {
    void setPropertyValue(int propId, String value);

    Property getProp(int propId);

    /**
     * @return true while the layout manager can lay out (its GUI exists)
     */
    boolean isAvailable();
}
