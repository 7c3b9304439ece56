/*
 * Turns UI callbacks into calls to one abstract handleEvent, so a subclass handles every control
 * event in one place. Each on... method sends a fixed EventType with the sender and event data.
 * handlePress adds a one-shot skip driven by the sender's edit flag. The static dispatchEvent
 * picks a singleton handler by the sender's type.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import com.torrazo.controls.TableControl;
import com.torrazo.util.GeneralUtils;
import Controls.com.torrazo.support.IEditFlag;

/**
 * The main class for handling control events.
 */
public abstract class ControlEventHandler2 {
	public enum EventType {

		NONE, MOUSE_DOWN, MOUSE_UP, CLOSING, CLOSED, DISPOSED, GOT_FOCUS, LOST_FOCUS, MOUSE_MOVE, MOUSE_ENTER, MOUSE_HOVER, MOUSE_LEAVE, MOUSE_WHEEL, MOUSE_DBLCLICK, RESIZE, KEY_DOWN, KEY_PRESS, KEY_UP, CLICK, PREVIEW_KEY_DOWN, ACTIVATED, MDI_CHILD_ACTIVATED, PAINT, SPLITTER_MOVING, SPLITTER_MOVED, DISPOSE_ITEM, PAINT_ITEM, DROP_DOWN_CLOSED, ERASE_ITEM, AFTER_COLUMN_TRACK, SCROLL, PLACEMENT_LAYOUT, SELECTED_INDEX_CHANGED, CHECK_STATE_CHANGED, MOVE, STATUS_TEXT_CHANGED, BEFOR_EXPAND, BEFOR_COLLAPSE, LABEL_EDIT, BEFORE_SELECT, SELECT, COLUMN_CLICK, MENU_OPENING, MENU_ITEM_SELECTED,
		NODE_MOUSE_HOVER, REORDER_STARTED, REORDER_ENDED, LOAD, LINK_CLICKED, EXTERNAL_EVENT, ENABLED_CHANGED, SIZING, SELECTING, DRAG_DROP, DRAG_OVER, IME_EVENT, RESIZE_BEGIN, RESIZE_END, GIVE_FEEDBACK, BEFORE_REORDER,
		NCMOUSE_DOWN, PRESS, CTRL_MODIFY, CTRL_STEP_IN, RETURN_KEY_PRESSED, BACK_PRESSED;

	}

	public abstract void handleEvent(EventType eventType, Object sender, Object ea);

	public void onCheckStateChanged(Object sender, Object ea) {
		handleEvent(EventType.CHECK_STATE_CHANGED, sender, ea);
	}

	/**
	 * The value of a two-state control (check box, switch) changed.
	 */
	public void onValueChanged(Object sender, Object ea) {
		// Sent as CHECK_STATE_CHANGED, the same type onCheckStateChanged sends, so handlers cannot
		// tell the two callbacks apart.
		handleEvent(EventType.CHECK_STATE_CHANGED, sender, ea);
	}

	public void onClick2(Object sender, Object ea) {
		handleEvent(EventType.CLICK, sender, ea);
	}

	/**
	 * Intended for EVENT_PRESS event. Fires the press event and returns <b>true</b> unless the edit flag
	 * of the sender is set; in that case the flag is cleared and <b>false</b> is returned.
	 */
	public boolean handlePress(View sender) {
		// The sender must implement IEditFlag, or this cast throws ClassCastException before
		// anything fires.
		IEditFlag senderF = (IEditFlag)sender;

		if (!senderF.isEditFlagSet()) {
			// An exception from the press handler is printed and swallowed, so the method still
			// returns true.
			try {
				onPress(sender, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		} else {
			// Clearing the flag makes the skip one-shot: the next press fires normally.
			senderF.setEditFlag(false);
			return false;
		}
	}

	/**
	 * EVENT_PRESS
	 */
	public void onPress(Object sender, Object ea) {
		handleEvent(EventType.PRESS, sender, ea);
	}

	public void onResizeEnd(Object sender, Object ea) {
		handleEvent(EventType.RESIZE_END, sender, ea);
	}

	public void onGotFocus(Object sender, Object ea) {
		handleEvent(EventType.GOT_FOCUS, sender, ea);
	}

	public void onColumnClick(Object sender, Object ea) {
		handleEvent(EventType.COLUMN_CLICK, sender, ea);
	}

	public static void dispatchEvent(EventType eventType, Object sender, Object ea) {
		try {
			// Table senders go to the EventDispatcher singleton and all other senders to the
			// ControlEventHandler singleton.
			if (sender instanceof TableControl) {
				EventDispatcher.getInstance().handleEvent(eventType, sender, ea);
			} else {
				ControlEventHandler.getInstance().handleEvent(eventType, sender, ea);
			}
		} catch (Exception e) {
			// Failures are not rethrown; they are printed and then reported through a failed
			// assertion.
			e.printStackTrace();
			GeneralUtils.assertTrue("Unexpected exception occurred.", false);
		}
	}

}
