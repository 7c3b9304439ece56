package com.torrazo.unipaas.gui.low;

import android.view.View;

import com.torrazo.richclient.control.ClientControl;
import com.torrazo.richclient.control.Control;

/**
 * this is the event handler for android native controls
 */
class DefaultEventHandler extends ControlEventHandler2 {

	private static DefaultEventHandler instance;

	static DefaultEventHandler getInstance() {
		if (instance == null) {
			instance = new DefaultEventHandler();
		}
		return instance;
	}

	// private constructor since this is a singleton
	private DefaultEventHandler() {

	}

	@Override
	public void handleEvent(EventType evt, Object hostContainer, Object data) {

		ControlDataStore cache = ((ControlDataStore) ControlDataStore.getInstance());
		// Events for objects not registered in the data store are dropped.
		ControlKey ctrl = cache.findInfo(hostContainer);

		// not found return since all events are gui relevant
		if (ctrl == null) {
			return;
		}
		ClientControl window = null;

		Control model = ctrl.getModel();
		// The window is looked up only for keys without a model, and it is not used further before
		// the event is forwarded.
		if (model == null) {
			window = ctrl.getWindow();
		}

		// forward the events to the general event handler
		GeneralEventHandler.getInstance().handleEvent(evt, hostContainer, data);
	}

	void onViewCreated(View view) {
	}
}
