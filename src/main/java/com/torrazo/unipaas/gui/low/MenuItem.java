/*
 * MenuReference tied to the form control it appears on. The control is fixed at construction, and
 * the GUI item is bound later through the inherited setter.
 */
package com.torrazo.unipaas.gui.low;

import com.torrazo.richclient.control.ClientControl;

/**
 * The GUI item of a menu entry on one form (control): the reference that commands to the entry on
 * that form are sent to.
 */
public class MenuItem extends MenuReference {

	private final ClientControl control;

	public MenuItem(ClientControl control) {
		this.control = control;
	}

	/**
	 * The form (control) the item is shown on.
	 */
	public ClientControl getControl() {
		return control;
	}
}
