/*
 * Wires a picture view's touch, long-click and focus listeners to this one shared handler, and
 * passes every event it raises on to the shared ControlEventHandler. A tap that lifts raises
 * mouse-down, a held press raises press, and gaining focus raises got-focus; the touch listener
 * and the long-click listener both see the same gesture.
 */
package com.torrazo.unipaas.gui.low;

import android.view.MotionEvent;
import android.view.View;

/**
 * Handles the events of picture boxes: a touch focuses the picture and raises its mouse-down
 * event, a long press raises its press event.
 */
public class PictureBoxHandler extends ControlEventHandler2 {

	private static PictureBoxHandler instance;

	public static PictureBoxHandler getInstance() {
		if (instance == null)
			instance = new PictureBoxHandler();
		return instance;
	}

	private PictureBoxHandler() {
	}

	public void attachListeners(View picture) {
		picture.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The touch is not consumed, so the long click listener still sees it.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Focus is requested before the event is raised, so a got-focus that the
					// request causes is reported first.
					v.requestFocus();
					// This runs on the lift that ends any touch, a long press included, so a long
					// press raises its press event and then a mouse-down as well.
					handleEvent(EventType.MOUSE_DOWN, v, event);
				}
				return false;
			}
		});

		picture.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onPress(v, null);
				// Returning true consumes the long click, so no ordinary click follows it.
				return true;
			}
		});

		picture.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus raises nothing.
				if (hasFocus)
					onGotFocus(v, null);
			}
		});
	}

	@Override
	public void handleEvent(EventType eventType, Object sender, Object ea) {
		// Every event, whatever its type, goes straight to the shared ControlEventHandler.
		ControlEventHandler.getInstance().handleEvent(eventType, sender, ea);
	}
}
