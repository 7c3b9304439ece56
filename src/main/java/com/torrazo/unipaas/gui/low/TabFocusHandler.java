/*
 * Shared handler for tab controls. Only the placement-layout event is handled here: every page of
 * the tab control is laid out again. All other events go on to the shared ControlEventHandler,
 * including the got-focus raised by handleFocus.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import com.torrazo.controls.MgTabControl;

/**
 * Handles the focus and layout of tab controls: a tab control that takes the focus raises the
 * focus event of its control, and after the layout engine placed it, its pages are laid out again
 * at the new size.
 */
public class TabFocusHandler extends ControlEventHandler2 {

	private static TabFocusHandler instance;

	public static TabFocusHandler getInstance() {
		if (instance == null)
			instance = new TabFocusHandler();
		return instance;
	}

	private TabFocusHandler() {
	}

	/**
	 * The tab control took the focus.
	 */
	public void handleFocus(View tabControl, Object ea) {
		// handleEvent does not intercept GOT_FOCUS, so it reaches ControlEventHandler unchanged.
		handleEvent(EventType.GOT_FOCUS, tabControl, ea);
	}

	@Override
	public void handleEvent(EventType eventType, Object sender, Object ea) {
		if (eventType == EventType.PLACEMENT_LAYOUT) {
			if (sender instanceof MgTabControl) {
				MgTabControl tabControl = (MgTabControl) sender;
				for (View page : tabControl.getTabPages()) {
					// Null entries in the page list are skipped.
					if (page == null)
						continue;
					// A page whose tag is missing or is not a ViewTag has no layout engine and
					// falls through to requestLayout.
					ViewTag tag = page.getTag() instanceof ViewTag ? (ViewTag) page.getTag() : null;
					// A shown page with its own layout engine places its controls at once; other
					// pages are laid out by the view system when they are shown.
					if (tag != null && tag.getLayoutHelper() != null && page.isAttachedToWindow())
						tag.getLayoutHelper().layout(page, ea);
					else
						page.requestLayout();
				}
			}
			// The placement event is consumed even when the sender is not an MgTabControl, so it
			// never reaches ControlEventHandler.
			return;
		}
		ControlEventHandler.getInstance().handleEvent(eventType, sender, ea);
	}
}
