/*
 * Shared singleton handler. It mirrors focus gain and loss into the ViewTag of the sending view,
 * then forwards every event type to ControlEventHandler.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

/**
 * Handles the events that every control raises in the same way (focus, touch, clicks, selection,
 * dispose), whatever kind of view raised them: focus changes are recorded in the tag of the view,
 * and the event then goes to the common control handler.
 */
public class GeneralEventHandler extends ControlEventHandler2 {

	private static GeneralEventHandler instance;

	public static GeneralEventHandler getInstance() {
		// Created on the first call; later calls return the same handler.
		if (instance == null)
			instance = new GeneralEventHandler();
		return instance;
	}

	private GeneralEventHandler() {
	}

	@Override
	public void handleEvent(EventType eventType, Object sender, Object ea) {
		// A sender that is not a view, or a view without a ViewTag, skips the focus bookkeeping
		// but is still forwarded.
		if (sender instanceof View && ((View) sender).getTag() instanceof ViewTag) {
			ViewTag tag = (ViewTag) ((View) sender).getTag();
			switch (eventType) {
			case GOT_FOCUS:
				tag.setFocused(true);
				break;
			case LOST_FOCUS:
				tag.setFocused(false);
				break;
			// Every other event type leaves the tag as it was.
			default:
				break;
			}
		}
		// The control handler does the common handling; table events come here from the table
		// dispatcher, so they must not be dispatched again.
		ControlEventHandler.getInstance().handleEvent(eventType, sender, ea);
	}
}
