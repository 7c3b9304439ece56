/*
 * Shows the URL held in the shared GuiValueHolder. launch() reads the URL and the current activity
 * from CoreApplication. It returns at once when either is missing or the URL is blank. Otherwise
 * it opens an untitled Dialog around an MgWebBrowser, or the system's ACTION_VIEW handler.
 */
package com.torrazo.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;

import com.torrazo.controls.MgWebBrowser;
import com.torrazo.unipaas.gui.GuiValueHolder;

/**
 * Opens the URL published in the application's value holder (g_mg_value). With a size, the page
 * is shown in a browser window of that size over the current activity; without one (0 width or
 * height), the device's browser shows it.
 */
public class BrowserLauncher {

	private BrowserLauncher() {
	}

	/**
	 * @param width width of the browser window in pixels, 0 for the device's browser
	 * @param height height of the browser window in pixels, 0 for the device's browser
	 */
	public static void launch(int width, int height) {
		CoreApplication app = CoreApplication.getInstance();
		GuiValueHolder value = app.g_mg_value;
		Activity activity = app.currentActivity;
		// Nothing happens when there is no URL, the URL is only spaces, or no activity is there to
		// show it from.
		if (value == null || value.url == null || value.url.trim().length() == 0 || activity == null)
			return;

		// Both sizes must be positive; a zero or negative value in either one, such as 800 by 0,
		// goes to the device's browser.
		if (width > 0 && height > 0) {
			Dialog window = new Dialog(activity);
			window.requestWindowFeature(Window.FEATURE_NO_TITLE);
			MgWebBrowser browser = new MgWebBrowser(activity);
			browser.setCurrentUrl(value.url.trim());
			window.setContentView(browser, new ViewGroup.LayoutParams(width, height));
			// Touching outside the window closes it.
			window.setCanceledOnTouchOutside(true);
			window.show();
			// The window itself is given the size again after show(), in addition to the content
			// view's layout params.
			if (window.getWindow() != null)
				window.getWindow().setLayout(width, height);
		} else {
			// The trimmed URL goes to whichever app the system picks for ACTION_VIEW.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value.url.trim()));
			activity.startActivity(intent);
		}
	}
}
