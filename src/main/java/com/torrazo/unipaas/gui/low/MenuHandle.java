/*
 * Immutable wrapper around the GUI object of a rendered menu. MenuBase stores one per style and
 * control and builds it there around the menu itself.
 */
package com.torrazo.unipaas.gui.low;

/**
 * Handle of a menu that the GUI created on a form: it stands for the menu's GUI object (a
 * navigation drawer list, a context menu, an action bar menu) until the menu is disposed.
 */
public class MenuHandle {

	private final Object guiObject;

	public MenuHandle(Object guiObject) {
		this.guiObject = guiObject;
	}

	/**
	 * The GUI object of the menu.
	 */
	public Object getGuiObject() {
		return guiObject;
	}
}
