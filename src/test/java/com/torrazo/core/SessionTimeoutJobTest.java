/*
 * Starts the sample's default program on a server whose time-out is set to 1 and idles 1.5 s. It
 * makes the next request fail with -197, and the click must then show the timed-out message. After
 * OK, the same button must reach the server and show its message box, with no error logged from OK
 * onward.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import com.torrazo.controls.MgButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The session time-out (J26): after an idle time longer than the server's time-out, the server
 * has lost the context (-197); the user is told that the session timed out, and after how long;
 * after OK (the main program of the sample's first reply gets event 569) the next click goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTimeoutJobTest extends RunningAppJob {
	@Test
	public void aLostContextAfterTheTimeOutIsReportedAsTimedOut() throws Exception {
		// serve and open run separately so that the server's time-out is set before the app
		// starts.
		app = RunningApp.serve();
		app.server.setTimeout(1);
		app.open();
		// Sleeps so that the idle time passes the time-out set above before the click.
		Thread.sleep(1500);
		app.server.failNextWith(-197);
		RunningApp.find(app.window.getForm(), MgButton.class).performClick();

		Dialog box = RunningApp.waitForDialog();
		// the sample's environment gives the context's inactivity time-out: 6000 tenths of a second
		assertTrue(RunningApp.messageOf(box), RunningApp.messageOf(box).startsWith("The session timed out (10 minutes)"));
		// Logs are cleared here, so only what follows the OK is checked for errors.
		ShadowLog.clear();
		((AlertDialog) box).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RunningApp.settle();

		// the next click goes on: the server runs the button's operation, a message box; no error
		RunningApp.find(app.window.getForm(), MgButton.class).performClick();
		RunningApp.waitUntil("no message box after the time-out", () -> ShadowDialog.getLatestDialog() != box);
		assertEquals("The sample program answered the Check button.", RunningApp.messageOf(ShadowDialog.getLatestDialog()));
		// Every log entry after the OK must be below Log.ERROR.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertTrue(item.msg, item.type < Log.ERROR);
	}
}
