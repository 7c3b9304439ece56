/*
 * Launcher activity. It registers itself as MainAct, and as currentActivity when none is set yet.
 * It locks the screen orientation, shows a centred progress spinner and starts the client thread.
 * The same MainAct is finished by the client thread when the client ends. getCustomDeviceDpi reads
 * a DPI override from the client settings.
 */
package com.torrazo.core;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.torrazo.richclient.ClientContext;

/**
 * The launcher activity: starts the client thread and is shown until the first form opens in an
 * EmptyWindow (which lets the splash screen follow the sensor orientation again).
 */
public class SplashScreenActivity extends AppCompatActivity {
	// setting of the execution properties: a dots-per-inch value that replaces the device's
	public static final String CUSTOM_DEVICE_DPI = "CustomDeviceDpi";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoreApplication app = CoreApplication.getInstance();
		// The client thread finishes this activity when the client ends.
		app.MainAct = this;
		// Only set when no activity is current yet, so a form window that is already current is
		// not replaced.
		if (app.currentActivity == null)
			app.currentActivity = this;

		// Locked until the first form's window releases the orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

		FrameLayout content = new FrameLayout(this);
		ProgressBar progress = new ProgressBar(this);
		content.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(content);

		// Called after the content view is set; startClient() ignores any call after the first
		// one.
		app.startClient();
	}

	/**
	 * The dots per inch the settings give in place of the device's, or -1 when they give none.
	 */
	public float getCustomDeviceDpi() {
		// For example, " 320 " gives 320.0, while a missing setting or text such as "abc" gives
		// -1.
		String value = ClientContext.getInstance().getSetting(CUSTOM_DEVICE_DPI);
		try {
			return value == null ? -1 : Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
