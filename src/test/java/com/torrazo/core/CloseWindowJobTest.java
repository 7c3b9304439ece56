/*
 * Starts RoundTrips, opens the window Closing with the third button of the first form, and clicks
 * that window's only button. It then waits until the server's answer has finished the window.
 */
package com.torrazo.core;

import static org.junit.Assert.assertTrue;

import com.torrazo.controls.MgButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program RoundTrips of the sample (stubs/sample/rounds.xml): its Open button opens the window
 * Closing; that window's Close button raises event 605, whose handler has the server run its
 * operation, and the server's abort closes the window.
 */
@RunWith(RobolectricTestRunner.class)
public class CloseWindowJobTest extends RunningAppJob {
	@Test
	public void theCloseButtonsHandlerRunsAndTheServersAbortClosesTheWindow() throws Exception {
		app = RunningApp.start("RoundTrips");
		// Index 2 is the third MgButton in the order findAll returns them, which is the Open
		// button.
		RunningApp.findAll(app.window.getForm(), MgButton.class).get(2).performClick();
		// nextWindow yields the activity the click started.
		EmptyWindow closing = app.nextWindow();

		RunningApp.find(closing.getForm(), MgButton.class).performClick();
		RunningApp.waitUntil("the window was not closed", closing::isFinishing);
	}
}
