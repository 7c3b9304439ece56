/*
 * Points the client at a port where nothing listens, then starts the splash activity. It answers
 * the retry dialog with No, checks the error dialog that follows and confirms it, and expects the
 * splash activity to finish.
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
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

/**
 * The start (J1) when the server can't be reached: the user declines to retry, sees why the start
 * failed, and the app ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest extends RunningAppJob {
	@Test
	public void anUnreachableServerEndsTheStartWithItsError() throws Exception {
		app = RunningApp.serve();
		int closedPort;
		// Port 0 lets the system pick a free port. The socket closes when the try block ends, so
		// connections to that port are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// The setting is changed before the splash starts, because the start reads the server
		// address.
		ClientContext.getInstance().setSetting(ClientContext.KEY_SERVER, "http://127.0.0.1:" + closedPort);
		// setup() runs create, start and resume, so the connection attempt begins right away.
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

		Dialog retry = RunningApp.waitForDialog();
		assertTrue(RunningApp.messageOf(retry), RunningApp.messageOf(retry).endsWith("Do you wish to retry connecting?"));
		((AlertDialog) retry).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// The error is a new dialog, told apart from the retry one by identity.
		RunningApp.waitUntil("no error was shown", () -> ShadowDialog.getLatestDialog() != retry);
		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(RunningApp.messageOf(error), RunningApp.messageOf(error).startsWith("Failed to connect"));
		((AlertDialog) error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RunningApp.waitUntil("the app did not end", splash::isFinishing);
	}
}
