/*
 * Starts the Locate program, puts its task in edit mode through the first options-menu entry, and
 * types into the code box one key at a time. After each key it polls the server's requests, joined
 * into one string, for a locate event carrying the whole text typed so far. It then polls the
 * first box for the name of the record the server answered with. The second key's check shows that
 * the locate value accumulates rather than holding only the last key.
 */
package com.torrazo.core;

import android.view.KeyEvent;
import android.view.Menu;

import com.torrazo.controls.MgTextBox;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Incremental locate (job 9), from the start against the stand-in server: in edit mode, a code
 * typed into the code's text box of the program Locate is located at the server, and the form shows
 * the located record; each next character locates the text typed so far.
 */
@RunWith(RobolectricTestRunner.class)
public class LocateJobTest extends RunningAppJob {
	@Test
	public void aCodeTypedInEditModeLocatesItsRecord() throws Exception {
		app = RunningApp.start("Locate");
		List<MgTextBox> boxes = RunningApp.findAll(app.window.getForm(), MgTextBox.class);
		// the menu entry Query (action 32) puts the task in edit mode
		Menu menu = Shadows.shadowOf(app.window).getOptionsMenu();
		RunningApp.waitUntil("no menu", () -> menu.size() > 0);
		// The menu's first item is clicked, and settling lets the mode change finish before the
		// code box is tapped.
		Shadows.shadowOf(app.window).clickMenuItem(menu.getItem(0).getItemId());
		RunningApp.settle();
		// The code box is the second text box in findAll's order, and the first box shows the
		// located record's name.
		MgTextBox code = boxes.get(1);
		RunningApp.tap(code);

		// "1" typed into the code: the locate (event 295 with the typed text) goes to the server,
		// and the form shows the record it answers with
		code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
		// In the pattern, (?s) lets .* cross the newlines between joined requests, and [^>]* keeps
		// the match inside one tag. ctrlid 2 and fieldid 1 tie the event to the code box.
		RunningApp.waitUntil("no locate of 1 at the server", () -> String.join("\n", app.server.received)
				.matches("(?s).*magicevent=\"295\"[^>]* val=\"1\" ctrlid=\"2\" fieldid=\"1\".*"));
		// Polled, because the located record reaches the form only after the server's answer is
		// processed.
		RunningApp.waitUntil("the located record is not shown", () -> "Carrot".equals(boxes.get(0).getText().toString().trim()));

		// "2" typed next: the text typed so far, "12", is located
		code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
		RunningApp.waitUntil("no locate of 12 at the server", () -> String.join("\n", app.server.received)
				.matches("(?s).*magicevent=\"295\"[^>]* val=\"12\" ctrlid=\"2\" fieldid=\"1\".*"));
		RunningApp.waitUntil("the record located by 12 is not shown", () -> "Banana".equals(boxes.get(0).getText().toString().trim()));
	}
}
