/*
 * Holds at most one active view, and isActive is true while one is set.
 */
package com.torrazo.view;

import android.view.View;

/**
 * Keeps the view that is currently active (being edited) inside a control host. reset() forgets
 * it, so the next control that becomes active can take its place.
 */
public class ActiveController {

	private View view;

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public boolean isActive() {
		return view != null;
	}

	/**
	 * Clears the focus of the active view, if it has it, and forgets the view.
	 */
	public void reset() {
		// The focus is cleared before the reference is dropped, so the forgotten view keeps no
		// focus.
		if (view != null && view.isFocused())
			view.clearFocus();
		view = null;
	}
}
