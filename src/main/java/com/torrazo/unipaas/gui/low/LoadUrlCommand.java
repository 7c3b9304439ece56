package com.torrazo.unipaas.gui.low;

import com.torrazo.controls.MgWebBrowser;
import com.torrazo.core.BrowserLauncher;
import com.torrazo.core.CoreApplication;

/**
 * Browser command that opens a URL through the launcher, passing the value's bounds width and
 * height.
 */
public class LoadUrlCommand extends BrowserCommand{
	
	@Override
	public void applyValue() {
		final int scrollX = getWidth(value.bounds);
		final int scrollY = getHeight(value.bounds);
		
		// The value is published on the application before launching so the launcher can read it.
		CoreApplication.getInstance().g_mg_value = value;
		try 
		{
			// Any launch failure is swallowed.
			BrowserLauncher.launch(scrollX, scrollY);
		}
		catch (Exception e)
		{
			
		}
	}

	@Override
	public void refreshBrowser() {
		// The web browser view is the first stored value for the control; any other stored type is
		// skipped.
		Object item = ControlDataStore.getInstance().getFirstValue(control);
		MgWebBrowser browser = item instanceof MgWebBrowser ? (MgWebBrowser)item : null;
		if (browser != null)
			browser.loadUrl(value.url);
	}


	@Override
	public void release() {
		
	}
	

}
