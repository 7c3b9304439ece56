/*
 * Immutable wrapper that pairs a viewless item with the Control whose view shows it; it only
 * stores and returns that control.
 */
package com.torrazo.unipaas.gui.low;

import com.torrazo.richclient.control.Control;

/**
 * Joins a GUI item that has no view of its own (a menu item) to the control whose view shows it.
 */
public class ControlAdapter {

	private final Control control;

	public ControlAdapter(Control control) {
		this.control = control;
	}

	/**
	 * The control whose view shows the item.
	 */
	public Control getControl() {
		return control;
	}
}
