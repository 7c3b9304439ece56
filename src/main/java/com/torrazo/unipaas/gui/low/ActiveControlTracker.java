/*
 * Tracks a control's placement among its host's children and reports which view of the host's
 * active controller belongs to this control, only while the control's model is enabled.
 * getActiveController hands out the host's controller; getFocusedView then looks up that
 * controller's view in ControlDataStore and keeps it only if the view's key names this control's
 * model.
 */
package com.torrazo.unipaas.gui.low;

import com.torrazo.controls.ControlHost;
import android.view.View;

import Controls.com.torrazo.support.BackgroundAware;
import Controls.com.torrazo.ControlPlacement;
import com.torrazo.view.ActiveController;
import com.torrazo.view.ComponentOwner;

public class ActiveControlTracker extends ControlPlacement implements BackgroundAware, ComponentOwner {

	private ControlHost host;

	private boolean isActive() {
		return  ((BaseControl)owner).getModel().isEnabled();

	}

	public ActiveControlTracker(BaseControl control) {
		super(control, ((ControlHost)control.getContainer()).getChildren());
		host = (ControlHost)control.getContainer(); 
	}
	
	@Override
	public void onChanged(boolean toBackend) {
		if (toBackend)
			((BaseControl)owner).refresh(false);
	}


	/**
	 * @return focused active view or null if has no associated view or is not focused
	 */
	public View getFocusedView() {
		View result = null;
		if (isActive()) {
			View view = getActiveController().getView();
			if (view != null) {
				ControlKey key = ControlDataStore.getInstance().findInfo(view);
				// Compared by reference, so a view keyed to any other model (or to no key) yields
				// null.
				if ((key != null) && ((((BaseControl)owner).getModel()) == key.getModel())) { 
					result = view;
				}
			}			
		}
		return result;
	}

	public ActiveController getActiveController() {
		return isActive() ? host.controller : null;
	}

}
