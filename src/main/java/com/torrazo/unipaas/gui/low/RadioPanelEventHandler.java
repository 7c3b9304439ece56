/*
 * Handles events of a radio panel. On a mouse down, it stores the selected segment index as a
 * decimal string on the panel, sets the client label to the model's name, and reports both the
 * value change and the mouse down with the control's row index. Every other event is passed to
 * ControlEventHandler.
 */
package com.torrazo.unipaas.gui.low;

import android.view.View;

import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.util.GeneralUtils;

import java.util.Dictionary;

public class RadioPanelEventHandler {

	private static RadioPanelEventHandler instance = null;

	public static RadioPanelEventHandler getInstance() {
		if (instance == null) {
			instance = new RadioPanelEventHandler();
		}
		return instance;
	}
	
	/**
	 * handles the events of a radio panel; other events are forwarded to the
	 * control event handler
	 * 
	 * @param evt
	 *            event
	 * @param hostContainer
	 *            the radio panel
	 * @param data
	 *            arbitrary data
	 */
	public void handleRadioEvent(ControlEventHandler2.EventType evt, View hostContainer, Dictionary data) 
	{
		String value;
		
		ControlDataStore cache = ControlDataStore.getInstance();

		MgRadioPanel rd = null;
		if (hostContainer instanceof MgRadioPanel) 
		{
			rd = (MgRadioPanel) hostContainer;
		} 
		else 
		{
			// A host that is not an MgRadioPanel fails this assertion.
			GeneralUtils.assertTrue("Not a radio button event", false);
		}

		ControlKey info = cache.findInfo(rd);
		// A panel with no entry in the data store is ignored.
		if (info == null) 
		{
			return;
		}
		Control model = info.getModel();

		switch (evt) 
		{

		case MOUSE_DOWN:
			
			// For example, segment 2 is stored and reported as "2", and a null model leaves the
			// client label empty.
			value = String.format("%d", rd.getSelectedSegmentIndex());
			ViewUtils.setValue(rd, value);
			ClientManager.setClientLabel((model == null) ? "" : model.getName2());
			com.torrazo.unipaas.Log.onValueChanged(value, model,  info.getIndex(), true);
			com.torrazo.unipaas.Log.logMouseDown(null, model, null, true, info.getIndex());
			break;
		default:
			ControlEventHandler.getInstance().handleEvent(evt, hostContainer, data);
		}

	}

}
