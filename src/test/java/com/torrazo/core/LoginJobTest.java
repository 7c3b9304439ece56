/*
 * Starts the server, gives the client a user name and password, and makes the server fail its next
 * request with an error code. It then sets up the splash activity, which runs the start. The test
 * waits for the error dialog, checks that its message begins with the login failure text, confirms
 * it, and polls until the splash activity is finishing.
 */
package com.torrazo.core;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.torrazo.richclient.ClientContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The login (J2): the server refuses the settings' user name and password at the second
 * handshake; the user sees that the login failed, and the app ends.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends RunningAppJob {
	@Test
	public void aRefusedLoginEndsTheStartWithItsMessage() throws Exception {
		app = RunningApp.serve();
		ClientContext.getInstance().setUserName("ann");
		ClientContext.getInstance().setPassword("secret");
		// The failure is set up before the splash activity exists, so it is in place for the
		// requests that setup sets off.
		app.server.failNextWith(-157);
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

		// waitForDialog blocks until the start's error reaches the screen.
		Dialog error = RunningApp.waitForDialog();
		// startsWith leaves room for further text after the failure message, and the full message
		// is the assertion's text on failure.
		assertTrue(RunningApp.messageOf(error), RunningApp.messageOf(error).startsWith("Invalid user name or password"));
		((AlertDialog) error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only confirming the dialog may end the app, so the activity is checked for finishing
		// after the click.
		RunningApp.waitUntil("the app did not end", splash::isFinishing);
	}
}
