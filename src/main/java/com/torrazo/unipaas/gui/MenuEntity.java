package com.torrazo.unipaas.gui;

/**
 * What the menu hooks of Log hand back and forth: a whole menu (MgMenu) or one of its entries.
 */
public interface MenuEntity {
}
