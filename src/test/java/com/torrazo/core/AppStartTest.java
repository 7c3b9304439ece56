/*
 * Runs the whole start path. RunningApp.serve() brings up the server and is assigned to the app
 * field inherited from RunningAppJob. open() then starts the app and waits for its first form.
 * RunningApp.screen renders the window's view tree as indented text, which the assertions search.
 * The last step clicks Check and waits for the dialog that the server's reply raises.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.torrazo.controls.MgButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would (the manifest's application and launcher activity) against the
 * stand-in server, waits for the first form, and prints what the screen shows. The README's start
 * command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends RunningAppJob {
	@Test
	public void theFirstFormShowsTheSampleControls() throws Exception {
		// The server has to be serving before open(), because the app connects to it while
		// starting.
		app = RunningApp.serve();
		app.open();
		EmptyWindow window = app.window;
		String all = RunningApp.screen(window);
		// The rendered screen is printed for reading and also passed as each assertion's failure
		// message.
		System.out.println(all);

		// the controls show the current record, the table its records, each as the app computed it
		assertTrue(all, all.contains("window: Products"));
		assertTrue(all, all.contains("MgTextBox \"Apple\""));
		assertTrue(all, all.contains("MgButton \"Check\""));
		assertTrue(all, all.contains("MgComboBox = Fruit"));
		assertTrue(all, all.contains("MgCheckBox [x] \"Active\""));
		assertTrue(all, all.contains("RadioButton [x] \"Medium\""));
		assertTrue(all, all.contains("MgTextBox \"Banana\""));
		assertTrue(all, all.contains("MgTextBox \"Carrot\""));
		assertTrue(all, all.contains("MgTextBox \"V\""));
		assertTrue(all, all.contains("MgTextBox \"Crisp red apples\""));
		assertTrue(all, all.contains("MgLinkLabel \"Show details\""));
		// the columns' titles head the table, the current row shows all its cells, the tabs their titles
		assertTrue(all, all.contains("TableHeaderItem \"Product\"\n        TableHeaderItem \"Category\""));
		// Apple and F must be adjacent cells of one row, which shows the current row renders all
		// its cells.
		assertTrue(all, all.contains("MgTextBox \"Apple\"\n            MgTextBox \"F\""));
		assertTrue(all, all.contains("TextView \"General\"\n          TextView \"Notes\""));

		// the Check button's handler has the server run its operation, which answers with a message box
		RunningApp.find(window.getForm(), MgButton.class).performClick();
		// The dialog comes from the server's asynchronous reply, so the test waits for it instead
		// of reading it at once.
		Dialog box = RunningApp.waitForDialog();
		TextView message = box.findViewById(android.R.id.message);
		assertEquals("The sample program answered the Check button.", message.getText().toString());
	}
}
