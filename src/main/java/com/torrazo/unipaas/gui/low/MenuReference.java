/*
 * Mutable slot for a menu item's GUI object. The no-argument constructor leaves it null until
 * setGuiItem binds it.
 */
package com.torrazo.unipaas.gui.low;

/**
 * Reference to the GUI object that shows one menu item on one form (a row of a navigation drawer,
 * an item of a context or action bar menu); commands that change the item are sent to it. The GUI
 * object is bound once the GUI has created it.
 */
public class MenuReference {

	private Object guiItem;

	public MenuReference() {
	}

	public MenuReference(Object guiItem) {
		this.guiItem = guiItem;
	}

	/**
	 * The GUI object that shows the menu item, or null while it is not created.
	 */
	public Object getGuiItem() {
		return guiItem;
	}

	/**
	 * Replaces any earlier binding; passing null unbinds the item again.
	 */
	public void setGuiItem(Object guiItem) {
		this.guiItem = guiItem;
	}
}
