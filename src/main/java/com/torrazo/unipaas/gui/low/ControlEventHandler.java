/*
 * Singleton that turns UI events on control views into runtime log calls. dispatchEvent resolves
 * the view's ControlKey, wakes the thread waiting on the ClientManager lock for input-type events,
 * then branches on the event: key-down goes to handleKeyDown, focus records the focused key on the
 * current form, mouse-down and press forward touches and log presses, selection events log the
 * selected index, and disposal unbinds the view from ControlDataStore.
 */
package com.torrazo.unipaas.gui.low;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrazo.controls.MgComboBox;
import com.torrazo.controls.MgTabControl;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.control.ClientControl;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.gui.GuiEnums;

public class ControlEventHandler extends ControlEventHandler2 {
	static private ControlEventHandler instance = null;
	
	public static ControlEventHandler getInstance() {
		if (instance == null) {
			instance = new ControlEventHandler();
		}
		return instance;
	}

	private ControlEventHandler() {
	}
	

	private static boolean isKeyConsumed(KeyEvent source) {
		return false;
	}

	private boolean isKeyHandled(Control control, int keycode, View source, GuiEnums.KeyModifier mod) {
		return false;
	}

	// every key currently maps to "-1"
	private String getKeyText(View source, int keycode, GuiEnums.KeyModifier modifiers) {
		if (source instanceof MgComboBox) {
			return "-1";
		} else 
			return (-1)+"";
	}

	@Override
	public void handleEvent(EventType event, Object source, Object source_info) {
		dispatchEvent(event, source, source_info, null);
	}
	
	public void dispatchEvent(EventType event, final Object source, Object source_info, ControlKey controlKey) {
		Object[] key_info = null;

		ControlDataStore interpriterInfo = ControlDataStore.getInstance();

		final View view = (View)source;
		
		// A key passed in by the caller skips the lookup; a view with no bound key produces
		// nothing, not even a wake-up.
		if (controlKey == null)
			controlKey = interpriterInfo.findInfo(view);
		
		if (controlKey == null)
			return;
		
		final Control model = controlKey.getModel();
		ClientControl clientControl = controlKey.getWindow();
		
		// Runs before the switch so the waiting thread resumes even for events the switch ignores
		// or returns from early.
		wakeWaiters(event);

		switch(event) {
		case KEY_DOWN:
			handleKeyDown(view, model, clientControl, (KeyEvent)source_info);
			return;

		case GOT_FOCUS:
			if (model != null)
				ViewUtils.setFocusedKey((ViewGroup)CoreApplication.getInstance().g_Forms.get(CoreApplication.getInstance().g_FormNumber.intValue()), controlKey);
			break;
				
		case MOUSE_DOWN:
			boolean isMgTabControl = false;
			boolean isPRESS = false; //used to indicate if the PRESS event is to be logged
			
			if ((model != null) && (!model.isInputBlocked())) {
				if ((!model.isInputBlocked()) && (!model.isTouchSuppressed()))
					ViewUtils.dispatchTouch(controlKey, view, (MotionEvent)source_info);

				if (!model.hasCustomHandler()) {
					MgTabControl mgTabControl1 = null;
					if  (view instanceof MgTabControl) {
						mgTabControl1 = (MgTabControl)view;
					}
					if (mgTabControl1 != null) {
						isMgTabControl = true;
						String value = null;
						// A saved tab index (anything but Integer.MIN_VALUE) wins over the pager's
						// page and is reset once read, so it serves one press only.
						if((((ViewTag)mgTabControl1.getTag()).getSavedIndex() != Integer.MIN_VALUE)) {
							value =String.valueOf(( (ViewTag)((MgTabControl)mgTabControl1).getTag()).getSavedIndex());
							((ViewTag)mgTabControl1.getTag()).setSavedIndex(Integer.MIN_VALUE);
						} else { 
							int newSelection = mgTabControl1.getViewPager().getCurrentItem();
							value = String.valueOf(newSelection);
						}
						Log.handleSelection(value, model, controlKey.getIndex(), false);
						isPRESS = true;

					}					
				}
				if (ViewUtils.hasTagValue(ViewUtils.findParentForm(view), controlKey)) {
					try {
						Log.logPress(model, controlKey.getIndex(), true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					ViewUtils.clearTagValue(ViewUtils.findParentForm(view));
					isPRESS = true;
				} else if ( model.handlesPress() || model.handlesSelection() || model.hasCustomHandler() || model.handlesTap()) {
					try {
						Log.logPress(model, controlKey.getIndex(), true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					ViewUtils.clearTagValue(ViewUtils.findParentForm(view));
					isPRESS = true;
				}
				// Only controls with a custom handler pass the raw view and event on to
				// logMouseDown.
				if (model.hasCustomHandler())
					key_info = new Object[] {source, source_info};
			}
			Log.logMouseDown(clientControl, model, key_info, true, controlKey.getIndex());
			// isPRESS keeps this line-0 zoom press from being logged when a tab selection or press
			// was already logged above.
			if ((model != null) && (!model.isInputBlocked()) && (!isMgTabControl) && (!isPRESS) && (model.isZoomable()) && (Log.isZoomPending()))  {
				try {
					Log.logPress(model, 0, false);
				} catch (Exception e) {e.printStackTrace();}
			}
			break;
			
		case PRESS:
			if ((model != null) && (!model.isInputBlocked())) {
				// A PRESS carries no MotionEvent, so a synthetic ACTION_DOWN at (0,0) with the
				// current uptime is dispatched and recycled right after.
				MotionEvent evt = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0); 
				ViewUtils.dispatchTouch(controlKey, view, evt);
				evt.recycle();
			}
			if (model != null && (ViewUtils.hasTagValue(ViewUtils.findParentForm(view), controlKey) || model.handlesPress())) {
				try {
					Log.logPress(model, controlKey.getIndex(), true);
					ViewUtils.clearTagValue(ViewUtils.findParentForm(view));
				} catch (Exception e) {
					;
				}  
			}
			Log.logControlPress(clientControl, model, controlKey.getIndex());
			break;
			
		case CHECK_STATE_CHANGED:  //checkbox, radio etc.
		case CLICK:
		case SELECTED_INDEX_CHANGED:
			if ((model != null)) {
				if((event == EventType.SELECTED_INDEX_CHANGED)) {
					// Only SELECTED_INDEX_CHANGED writes the view's current index back through
					// ViewUtils before the selection is logged.
					ViewUtils.setSelectedIndex(view, ViewUtils.getSelectedIndex(view));
				}
				Log.handleSelection(ViewUtils.getSelectedIndex(view), model, controlKey.getIndex(), true);
				ViewUtils.setTagAutoFit(view, false);
			}
			break;
			
		case DISPOSED:
			// A form key drops its whole ControlDataStore entry; a control view is untagged,
			// removed from its line and loses its touch listener unless its ViewTag asks to keep
			// the tag.
			if (clientControl != null)
				interpriterInfo.remove(clientControl);
			else if ((view != null) && !((ViewTag)view.getTag()).keepTag) {
				view.setTag(null);
				interpriterInfo.removeValue(model, controlKey.getIndex());
				view.setOnTouchListener(null);
			}
			break;			

		default:
			break;
		}
	
	}

	private void handleKeyDown(View view, Control model, ClientControl clientControl, KeyEvent keyEvent) {
		// skipKeyEvent swallows one key-down: the flag is cleared and the event is neither logged
		// nor handled.
		boolean skipEvent = view.getTag() instanceof ViewTag && ((ViewTag)view.getTag()).skipKeyEvent;
		if (skipEvent) {
			((ViewTag)view.getTag()).skipKeyEvent = false;
			return;
		}
		GuiEnums.KeyModifier modifiers = GuiEnums.KeyModifier.MODIFIER_NONE;
		int key = keyEvent.getKeyCode();

		if (isKeyHandled(model, key, view, modifiers)) {
			String keyText = (model == null || !model.hasCustomHandler()) ? getKeyText(view, key, modifiers) : "-1";
			Log.logKeyText(null, model, modifiers, key, keyText, false);
			handleKey(keyEvent, view);
			return;
		}

		int selectionStart;
		int selectionEnd;
		// Selection offsets come from the text view only for a TextView without a custom handler;
		// otherwise both are 0.
		if (model != null && model.hasCustomHandler() || !(view instanceof TextView)) {
			selectionStart = 0;
			selectionEnd = 0;
		} else {
			TextView textBox = (TextView) view;
			if (modifiers != GuiEnums.KeyModifier.MODIFIER_NONE) {
				GuiEnums.KeyModifier shiftModifier = GuiEnums.KeyModifier.MODIFIER_SHIFT;
			}
			selectionStart = textBox.getSelectionStart();
			selectionEnd = textBox.getSelectionEnd();
		}

		if (isKeyConsumed(keyEvent))
			handleKey(keyEvent, view);

		Log.logKeyDown(clientControl, model, modifiers, key, selectionStart, selectionEnd, null, false, "-1");
	}
	
   public static void handleKey(KeyEvent event, View view) {
   }
   
	private void wakeWaiters(EventType event) {
		switch(event) { //Wake application thread after UI request was executed
			case KEY_DOWN:
			case MOUSE_DOWN:
			case CHECK_STATE_CHANGED:
			case CLICK:
			case SELECTED_INDEX_CHANGED:
			case CLOSED:
			case MOUSE_WHEEL:
			case MOUSE_DBLCLICK:
			case PREVIEW_KEY_DOWN:
			case SPLITTER_MOVED:
			case MOVE:
			case COLUMN_CLICK:
			case MENU_OPENING:
			case REORDER_STARTED:
			case LINK_CLICKED:
				// notify wakes one thread waiting on the shared lock, and must be called while
				// holding it.
				Object lock = ClientManager.getLock();
				synchronized(lock) {
					lock.notify();
				}
				break;
			default:
				break;
		}
	}

}
