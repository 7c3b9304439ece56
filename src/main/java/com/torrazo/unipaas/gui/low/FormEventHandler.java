package com.torrazo.unipaas.gui.low;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.torrazo.controls.BaseControlLayout;
import com.torrazo.controls.ControlHost;
import com.torrazo.controls.MyForm;
import com.torrazo.controls.Subform;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.control.ClientControl;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.util.ActionParams;

/**
 * Singleton for form-level events; after its own handling every event is also passed to
 * ControlEventHandler with the key already resolved.
 */
public class FormEventHandler extends ControlEventHandler2 {
	static private FormEventHandler instance = null;
	
	public static FormEventHandler getInstance() {
		if (instance == null) {
			instance = new FormEventHandler();
		}
		return instance;
	}

	private FormEventHandler() {
	}
	
	public void setupListeners(View view) {
	    view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return handlePress(view);
			}
		});
				
		view.setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(final View v, MotionEvent event) {
						// Returning true consumes the touch, so touches reach the view only while
						// the filter allows them.
						boolean filterOK = CoreApplication.getInstance().getFilter().isAllowed( );
						return !filterOK;   
					}
				});
	}

	/**
	 * The device turned: the form reports its new size (it is laid out again once the window
	 * has its new size).
	 */
	public void onOrientationChanged(MyForm form, Object ea) {
		if (form != null)
			onResizeEnd(form, ea);
	}

	@Override
	public void handleEvent(final EventType event, Object source, Object source_info) {
		ControlDataStore interpriterInfo = ControlDataStore.getInstance();
		ControlKey controlKey = interpriterInfo.findInfo(source);
		ClientControl clientControl = controlKey != null ? controlKey.getWindow() : null;
		BaseControlLayout baseControlLayout = (BaseControlLayout)source;
		
		switch(event) {
		case RESIZE_END:
			// Only the form that is currently shown logs resizes.
			if (ViewUtils.getCurrentView() == baseControlLayout) {// handled only for the active form
				Log.logResize(clientControl);
			}
			break;
		case PLACEMENT_LAYOUT:
			View parent = (View)source;
			ControlHandler hostHandler = ((ViewTag)parent.getTag()).getHandler();
			// The layout engine of a form belongs to the host handler kept on its tag.
			ControlLayoutHelper handler = hostHandler instanceof ControlHost ? ((ControlHost)hostHandler).getLayout() : null;
			if (handler != null) 
				handler.layout(source, source_info);
			else if (source instanceof MyForm) { // handler not ready yet: retry the layout later
				MyForm form1 = (MyForm)source;
				Handler handl = new Handler();
				final MyForm final_form = form1;
				// Retries every 100 ms until the form's tag has a layout handler; a form that
				// never gets one keeps retrying.
				handl.postDelayed(new Runnable() {
					@Override
			        public void run() {
			        	FormEventHandler.getInstance().handleEvent(EventType.PLACEMENT_LAYOUT, final_form, null);
			        }}, 100L);
			} else if (source instanceof Subform)
				((Subform)source).pendingLayout = true;
			break;
		case CLOSING:
			Log.logClosing(clientControl);
			break;
		case DISPOSED:
			Log.logDisposed(clientControl);
			break;
		case BACK_PRESSED:
			try {
				// Queues key code 27 with modifier none for the back button on the client thread's
				// queue; failures are printed and do not stop the dispatch below.
				ClientContext.getInstance().getEventsManager().addKeyboardEvent((GuiForm)clientControl, null, GuiEnums.KeyModifier.MODIFIER_NONE, 27, 0, 0, (String)null, (ActionParams)null, false, "-1", 2003);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

		
		// Runs for every event, including those handled above, so DISPOSED and the rest also reach
		// the control handler.
		ControlEventHandler.getInstance().dispatchEvent(event, source, source_info, controlKey);
	}

}
