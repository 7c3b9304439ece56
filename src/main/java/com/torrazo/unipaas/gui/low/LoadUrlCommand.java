/*
 * Browser command that loads a URL: applyValue puts the value on the application and launches the
 * browser with the width and height of the value's bounds, while refreshBrowser loads the URL into
 * the control's MgWebBrowser view.
 */
package com.torrazo.unipaas.gui.low;

import com.torrazo.controls.MgWebBrowser;
import com.torrazo.core.BrowserLauncher;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.gui.GuiValueHolder;

public class LoadUrlCommand extends BrowserCommand{

	public LoadUrlCommand() {
	}

	public LoadUrlCommand(Control control, GuiValueHolder value) {
		super(control, value);
	}
	
	@Override
	public void applyValue() {
		final int scrollX = getWidth(value.bounds);
		final int scrollY = getHeight(value.bounds);
		
		// The value is set on the application before the launch; any exception from the launch is
		// swallowed.
		CoreApplication.getInstance().g_mg_value = value;
		try 
		{
			BrowserLauncher.launch(scrollX, scrollY);
		}
		catch (Exception e)
		{
			
		}
	}

	@Override
	public void refreshBrowser() {
		Object item = ControlDataStore.getInstance().getFirstValue(control);
		// A first stored value that is not an MgWebBrowser leaves the refresh doing nothing.
		MgWebBrowser browser = item instanceof MgWebBrowser ? (MgWebBrowser)item : null;
		if (browser != null) {
			browser.loadUrl(value.url);
			// the window's Back goes back in this browser's history
			if (browser.getContext() instanceof EmptyWindow)
				((EmptyWindow) browser.getContext()).webBrowser = browser;
		}
	}


	@Override
	public void release() {
		
	}
	

}
