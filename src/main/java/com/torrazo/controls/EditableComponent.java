/*
 * Contract for a cell editor: getView gives the view to place in the row, and detach takes that
 * view out of its parent again.
 */
package com.torrazo.controls;

import android.view.View;

/**
 * The editor a table shows in the cell being edited: its view, which can be taken out of the row
 * once it is bound elsewhere.
 */
public interface EditableComponent {

	View getView();

	/**
	 * Takes the editor's view out of the view it is placed in.
	 */
	void detach();
}
