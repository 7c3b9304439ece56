/*
 * Runs LoadUrlCommand show and hide requests against a Robolectric activity set as the
 * application's current activity. The test advances the main looper past the show delay and then
 * looks for a ProgressBar in the window's decor view.
 */
package com.torrazo.unipaas.gui.low;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ProgressBar;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.RunningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The busy filter's show and hide of the loading indicator: a hide replaces the show that still
 * waits for its delay, so a round trip answered within the delay shows nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingIndicatorTest {

	@Test
	public void aHideCancelsTheShowThatStillWaitsForItsDelay() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CoreApplication.getInstance().currentActivity = activity;
		try {
			// true with 1000 asks for the indicator after a 1000 delay. false with 0 hides it
			// before the looper runs, so idling 2 seconds shows nothing.
			new LoadUrlCommand().execute(true, 1000);
			new LoadUrlCommand().execute(false, 0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertNull(RunningApp.find(activity.getWindow().getDecorView(), ProgressBar.class));

			// With no hide following it, the same show does appear once the 2 seconds have passed.
			new LoadUrlCommand().execute(true, 1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertNotNull(RunningApp.find(activity.getWindow().getDecorView(), ProgressBar.class));
		} finally {
			// the application instance outlives the test: later tests show no dialogs on this activity
			CoreApplication.getInstance().currentActivity = null;
		}
	}
}
