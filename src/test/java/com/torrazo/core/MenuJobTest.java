/*
 * Opens the sample's default program with serve and open, then reads the menu entries shown in the
 * action bar and, through a long press on the text box, the context menu's dialog. Both must list
 * the server's entries in its order. Picking the event entry must bring up the server operation's
 * message box, and clicking the program entry must open a second window with the Details program's
 * title and text.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torrazo.controls.MgTextBox;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The form's menu (property 662) in the action bar and its context menu (property 442): their
 * entries are the server's, an event entry raises its event, a program entry opens its program.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobTest extends RunningAppJob {
	@Test
	public void theMenusShowTheServersEntriesAndRunThem() throws Exception {
		app = RunningApp.serve();
		app.open();
		EmptyWindow window = app.window;
		View bar = window.getWindow().getDecorView();
		// Polled, because the menu entries appear in the action bar after the window itself.
		RunningApp.waitUntil("the action bar shows no Details", () -> RunningApp.findText(bar, "Details") != null);
		assertNotNull(RunningApp.findText(bar, "Verify"));

		// a long press on the text box shows its context menu (its property 442): the same entries, none of the text box's own
		RunningApp.find(window.getForm(), MgTextBox.class).performLongClick();
		Dialog menu = RunningApp.waitForDialog();
		ListView items = RunningApp.find(menu.getWindow().getDecorView(), ListView.class);
		// The titles are collected from the adapter in position order, so the assertion checks
		// order as well as content and rejects any entries of the text box's own.
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			titles.add(items.getAdapter().getItem(i).toString());
		assertEquals("[Details, Verify]", titles.toString());

		// its event entry raises internal event 420, whose handler has the server run its operation
		items.performItemClick(null, 1, 0);
		// Position 1 is Verify, the event entry, by the list just checked. The wait compares by
		// identity, so any dialog other than the menu counts as the operation's answer.
		RunningApp.waitUntil("no message box", () -> ShadowDialog.getLatestDialog() != menu);
		assertEquals("The sample program answered the Check button.", ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(android.R.id.message)).getText().toString());
		// button1 is the dialog's positive button; the box is closed before the bar is used again.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

		// the program entry has the server open the program Details in a window of its own
		RunningApp.findText(bar, "Details").performClick();
		// nextWindow returns the window the program entry opened, which must differ from
		// app.window.
		EmptyWindow details = app.nextWindow();
		// screen renders a window as text, with its title after "window:" and each control's type
		// followed by its quoted text.
		String shown = RunningApp.screen(details);
		assertTrue(shown, shown.contains("window: Product details"));
		assertTrue(shown, shown.contains("MgTextBox \"Crisp red apples\""));
	}
}
