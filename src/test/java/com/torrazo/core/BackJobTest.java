/*
 * Walks one session through the back stack. It types into Products, then opens Details from the
 * action bar and drives the ActivityController by hand (pause, stop, restart, resume) as Android
 * would when one activity covers another. Back on Details must finish it and send the close event
 * to the server. Products then has to work again: Check answers, and newly typed names reach the
 * request. Throughout, app.server.received is the ordered list of request bodies the server got,
 * and assertions look at its latest entries or at those after a saved count.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgTextBox;
import com.torrazo.richclient.ClientContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A name typed on Products and its Check button tapped at once: the request carries the name. Back
 * on the window Details (opened by the menu entry) closes it, the server being told, and Products
 * resumes and is shown again, its Check button answered by the server, and names typed there again
 * go into the record; Back on Products ends the program and the app.
 */
@RunWith(RobolectricTestRunner.class)
public class BackJobTest extends RunningAppJob {
	@Test
	public void backClosesDetailsThenEndsTheApp() throws Exception {
		app = RunningApp.serve();
		app.open();
		// a name typed and Check tapped at once: its request carries the changed record, the runtime
		// stays on the name box, which keeps the name
		MgTextBox name = RunningApp.find(app.window.getForm(), MgTextBox.class);
		// The tap gives the box focus, and selectAll makes the typed keys replace the old name
		// instead of adding to it.
		RunningApp.tap(name);
		name.selectAll();
		for (KeyEvent key : RunningApp.keys("Kiwi"))
			name.dispatchKeyEvent(key);
		// The button is touched right after the last key, with no settle between, so the request
		// must already include the typed text.
		RunningApp.touch(RunningApp.find(app.window.getForm(), MgButton.class));
		AlertDialog checked = (AlertDialog) RunningApp.waitForDialog();
		String request = app.server.received.get(app.server.received.size() - 1);
		// The value starts with a four-digit length and then the text: "Kiwi" gives "0004Kiwi".
		assertTrue(request, request.contains("<rec id=\"1\" mode=\"U\" val=\"0004Kiwi"));
		assertEquals("txtName", ClientContext.getInstance().getFocusedControl().getName());
		assertEquals("Kiwi", name.getText().toString());
		// The message box is dismissed before the menu is used, so nothing covers the action bar.
		checked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		View bar = app.window.getWindow().getDecorView();
		// The waitUntil text is the failure message. The Details entry appears in the action bar
		// asynchronously.
		RunningApp.waitUntil("the action bar shows no Details", () -> RunningApp.findText(bar, "Details") != null);
		RunningApp.findText(bar, "Details").performClick();
		// Products is paused before Details is taken and stopped after it, as the lifecycle runs
		// when a new activity covers the old one.
		app.controller.pause();
		EmptyWindow details = app.nextWindow();
		app.controller.stop();

		// The count is saved so that only requests sent after Back are searched for the close
		// event.
		int before = app.server.received.size();
		details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		RunningApp.waitUntil("Details was not closed", details::isFinishing);
		// All later requests are joined because the close event may be in any of them, not only
		// the last.
		RunningApp.waitUntil("the server was not told", () -> String.join("", app.server.received.subList(before,
				app.server.received.size())).contains("taskid=\"2\" magicevent=\"545\""));
		// Back on Details must not finish Products.
		assertFalse(app.window.isFinishing());
		// restart then resume is the lifecycle a covered activity gets when the one above it
		// finishes.
		app.controller.restart().resume();
		assertTrue(app.window.getForm().isShown());
		RunningApp.find(app.window.getForm(), MgButton.class).performClick();
		// The reply has the same text as before, so the new dialog is told apart from the old one
		// by identity.
		RunningApp.waitUntil("no answer of the server", () -> ShadowDialog.getLatestDialog() != checked);
		AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The sample program answered the Check button.", RunningApp.messageOf(box));
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// after Back, each name typed on Products goes with Check into the record, and the box keeps it
		for (String typed : new String[] { "Fig", "Date" }) {
			RunningApp.tap(name);
			name.selectAll();
			for (KeyEvent key : RunningApp.keys(typed))
				name.dispatchKeyEvent(key);
			// The latest dialog is saved before the touch so the wait can tell when a new one
			// appears.
			Object last = ShadowDialog.getLatestDialog();
			RunningApp.touch(RunningApp.find(app.window.getForm(), MgButton.class));
			RunningApp.waitUntil("no answer of the server", () -> ShadowDialog.getLatestDialog() != last);
			request = app.server.received.get(app.server.received.size() - 1);
			// For "Fig" this expects "0003Fig". The "000" + length form only holds for names under
			// ten characters.
			assertTrue(request, request.contains("<rec id=\"1\" mode=\"U\" val=\"000" + typed.length() + typed));
			assertEquals(typed, name.getText().toString());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}

		// Back on the first window ends the program. The app is over once MainAct finishes too.
		app.window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		RunningApp.waitUntil("Products was not closed", app.window::isFinishing);
		RunningApp.waitUntil("the app did not end", CoreApplication.getInstance().MainAct::isFinishing);
	}
}
