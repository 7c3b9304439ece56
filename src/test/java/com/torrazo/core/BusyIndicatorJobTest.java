/*
 * Makes one round trip slow with the server's delay, then checks two things: the loading indicator
 * shows while the answer is pending and is gone after it, and the form's touch listener passes
 * touches on before and after. runUntil advances the main looper on every poll, because the busy
 * logic runs on that looper's clock.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.torrazo.controls.MgButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The busy indicator and touch filter (J27): while a slow round trip runs, the loading indicator
 * shows over the form; with the answer it is gone, and the form's touch filter lets touches pass.
 */
@RunWith(RobolectricTestRunner.class)
public class BusyIndicatorJobTest extends RunningAppJob {
	@Test
	public void aSlowRoundTripShowsTheLoadingIndicator() throws Exception {
		app = RunningApp.start("Main");
		View decor = app.window.getWindow().getDecorView();
		View form = app.window.getForm();
		// A move event at (5, 5). onTouch returning false means the filter did not consume it and
		// the touch passes on.
		MotionEvent touch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 5, 5, 0);
		assertFalse(shadowOf(form).getOnTouchListener().onTouch(form, touch));

		// A 3000 ms delay keeps the reply pending long enough for the indicator to appear.
		app.server.setDelay(3000);
		RunningApp.find(form, MgButton.class).performClick();
		runUntil("no loading indicator", () -> RunningApp.find(decor, ProgressBar.class) != null);

		// The delay is cleared so the pending reply and any later ones answer at once.
		app.server.setDelay(0);
		RunningApp.waitForDialog();
		runUntil("the loading indicator stayed", () -> RunningApp.find(decor, ProgressBar.class) == null);
		// After the answer, the filter passes touches again, as it did before the round trip.
		assertFalse(shadowOf(form).getOnTouchListener().onTouch(form, touch));
	}

	// the busy filter polls on the UI thread's clock: it is moved on while the app runs
	private static void runUntil(String failure, BooleanSupplier condition) throws InterruptedException {
		RunningApp.waitUntil(failure, () -> {
			// Each poll advances the main looper 100 ms before checking, so the busy filter's
			// delayed posts run while the test waits.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}
}
