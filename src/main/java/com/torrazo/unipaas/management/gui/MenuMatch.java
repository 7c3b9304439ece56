/*
 * Result holder of a menu search: the entry found and how far the update reaches, in public
 * mutable fields.
 */
package com.torrazo.unipaas.management.gui;

/**
 * A menu entry found by its name or path.
 */
public class MenuMatch {
    public MenuItem2 menuItem;
    /** true when the entry belongs to the menu searched itself, so only this level is updated */
    public boolean currentLevelOnly;
}
