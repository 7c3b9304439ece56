/*
 * Maps a view to its management control through the registry of the ControlDataStore singleton.
 */
package com.torrazo.util;

import android.view.View;

import com.torrazo.unipaas.gui.low.ControlDataStore;
import com.torrazo.unipaas.gui.low.ControlKey;
import com.torrazo.unipaas.management.gui.ControlBase;

/**
 * Finds the management control that a view shows.
 */
public final class ViewPageLookup {
	private ViewPageLookup() {
	}

	/**
	 * Null when the view stands for no control.
	 */
	public static ControlBase getManagementPage(View view) {
		ControlKey key = ControlDataStore.getInstance().findInfo(view);
		// Also gives null when the registered control is not a ControlBase, since only that type
		// is cast and returned.
		return (key != null && key.getControl() instanceof ControlBase) ? (ControlBase) key.getControl() : null;
	}
}
