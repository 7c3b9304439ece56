/*
 * Two-level map from menu style to control to MenuHandle, built lazily. prepareControl always
 * installs a fresh handle that wraps this menu, and setControlHandle records or removes the handle
 * the GUI reports. bindControl only reads and never creates a map. clone is a shallow
 * Object.clone, so a copy starts out sharing the handles map with its source.
 */
package com.torrazo.unipaas.gui;

import com.torrazo.richclient.control.ClientControl;
import com.torrazo.unipaas.gui.low.MenuHandle;

import java.util.Hashtable;

/**
 * Base of a menu bar: keeps, per menu style, the GUI handle that stands for the menu on each
 * control (form) it is shown on.
 */
public abstract class MenuBase implements MenuEntity, Cloneable {
    /** style -> (control -> handle of this menu shown on the control) */
    private Hashtable<GuiEnums.MenuStyle, Hashtable<ClientControl, MenuHandle>> handles =
            new Hashtable<GuiEnums.MenuStyle, Hashtable<ClientControl, MenuHandle>>();

    /**
     * Creates and stores the inner table for a style on first request, so callers always get a
     * non-null map.
     */
    private Hashtable<ClientControl, MenuHandle> table(GuiEnums.MenuStyle style) {
        Hashtable<ClientControl, MenuHandle> t = handles.get(style);
        if (t == null) {
            t = new Hashtable<ClientControl, MenuHandle>();
            handles.put(style, t);
        }
        return t;
    }

    /**
     * The menu is (re)created on the control in the style: a new handle stands for it there,
     * replacing the one of an earlier render.
     */
    protected void prepareControl(ClientControl ctrl, GuiEnums.MenuStyle style) {
        // Hashtable refuses null keys, hence the guard; a null control or style records nothing.
        if (ctrl != null && style != null)
            table(style).put(ctrl, new MenuHandle(this));
    }

    /**
     * @return the handle of the menu shown on the control in the style, or null when it was not
     *         created there
     */
    protected MenuHandle bindControl(ClientControl ctrl, GuiEnums.MenuStyle style) {
        // Looks up without creating an inner table, so a style never rendered returns null and
        // leaves the map untouched.
        if (ctrl == null || style == null)
            return null;
        Hashtable<ClientControl, MenuHandle> t = handles.get(style);
        return t == null ? null : t.get(ctrl);
    }

    /**
     * Records the handle the GUI created for this menu on the control.
     */
    public void setControlHandle(ClientControl ctrl, GuiEnums.MenuStyle style, MenuHandle handle) {
        if (ctrl == null || style == null)
            return;
        // A null handle removes the entry, because a Hashtable cannot hold a null value.
        if (handle == null)
            table(style).remove(ctrl);
        else
            table(style).put(ctrl, handle);
    }

    /**
     * Forgets every handle: a copy of the menu is shown nowhere yet.
     */
    public void reset() {
        // A new map replaces the old one instead of clear(): a clone shares the original's map,
        // and clearing it would wipe the original's handles too.
        handles = new Hashtable<GuiEnums.MenuStyle, Hashtable<ClientControl, MenuHandle>>();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
