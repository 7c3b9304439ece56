package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torrazo.controls.MgButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program Rights of the sample (stubs/sample/rights.xml): its user rights and the execution
 * right indexes of the programs (rightsids.xml) refuse the call of Refused, which shows the
 * client's message and is not sent, and allow the call of Allowed, which the server runs.
 */
@RunWith(RobolectricTestRunner.class)
public class RightsJobTest extends RunningAppJob {
	@Test
	public void aRefusedProgramShowsTheMessageAndAnAllowedOneRuns() throws Exception {
		app = RunningApp.start("Rights");
		RunningApp.findAll(app.window.getForm(), MgButton.class).get(0).performClick();
		AlertDialog refused = (AlertDialog) RunningApp.waitForDialog();
		assertEquals("Task not found", RunningApp.messageOf(refused));
		// Every request the server has received, joined into one string, must lack execoper, so
		// the refusal was decided in the client.
		assertFalse(String.join("\n", app.server.received).contains("execoper"));
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		RunningApp.findAll(app.window.getForm(), MgButton.class).get(1).performClick();
		// The latest dialog is still the refused alert until another one shows, so the wait first
		// requires a different dialog.
		RunningApp.waitUntil("the allowed program did not run",
				() -> ShadowDialog.getLatestDialog() != refused
						&& RunningApp.messageOf(ShadowDialog.getLatestDialog()).equals("The program Allowed ran."));
	}
}
