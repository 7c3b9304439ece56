/*
 * Five tests start the app on the Table or Records sample program and act on the table and the
 * form as a user would: a pull-down gesture, typing into the name box, entries of the options
 * menu. A change made in the form reaches the server only with a later request, so most tests
 * click the form's MgButton and then search the joined text of app.server.received for the record
 * element and its mode. runMenuEntry selects an action-bar entry by its title through
 * Robolectric's shadow of the window; the row helpers come from TableJobTest.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.TableControl;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The records of a table (jobs 8 and 10), from the start against the stand-in server: pulling the
 * table down from its top refreshes it from the server; a delete and a rollback from the form's menu
 * go to the server, and so does a record created from it.
 */
@RunWith(RobolectricTestRunner.class)
public class TableRecordsJobTest extends RunningAppJob {
	@Test
	public void pullingTheTableDownFromItsTopAsksTheServerAgain() throws Exception {
		app = RunningApp.start("Table");
		TableControl table = RunningApp.find(app.window.getForm(), TableControl.class);
		SwipeRefreshLayout swipe = table.getSwipeRefreshLayout();
		RunningApp.settle();
		// a row other than the first is current
		TableJobTest.tapRow(table.getListView(), "Carrot");
		RunningApp.waitUntil("the form did not move to the tapped record", () -> "Carrot".contentEquals(RunningApp.find(app.window.getForm(), MgTextBox.class).getText()));
		// a drag down from the top of the list: the layout shows that it refreshes
		long t = SystemClock.uptimeMillis();
		// The press starts at y 5, just inside the top of the layout.
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		// Moves go every 20 pixels from 25 to 585, the release comes at 600, and isRefreshing then
		// confirms that the pull started a refresh.
		for (int y = 25; y <= 600; y += 20)
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50, 600, 0));
		assertTrue(swipe.isRefreshing());
		// the layout calls its listener once its indicator's animation has ended, which the screen's
		// drawing ends and Robolectric doesn't draw: the listener that the table set is called
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

		// the view refresh (event 295) goes to the server, and the table shows what it answers
		RunningApp.waitUntil("no refreshed record", () -> RunningApp.findText(table, "Apricot") != null);
		// every row the list shows holds the server's record, the tapped one too
		RunningApp.settle();
		// Apricot in place of Apple shows that every row was redrawn from the server's answer.
		assertEquals(Arrays.asList("Apricot", "Banana", "Carrot", "Cheddar"), TableJobTest.shownRecords(table.getListView()));
		assertTrue(String.join("\n", app.server.received).contains("magicevent=\"295\""));
		// The indicator is off again once the answer has been shown.
		assertFalse(swipe.isRefreshing());
	}

	@Test
	public void changingTheRecordOfATappedRowTellsTheServer() throws Exception {
		app = RunningApp.start("Records");
		ListView list = RunningApp.find(app.window.getForm(), TableControl.class).getListView();
		MgTextBox name = RunningApp.find(app.window.getForm(), MgTextBox.class);
		RunningApp.settle();
		TableJobTest.tapRow(list, "Carrot");
		RunningApp.waitUntil("the form did not move to the tapped record", () -> "Carrot".contentEquals(name.getText()));
		// a name, typed into the name box and left by Tab, changes the record
		RunningApp.tap(name);
		name.setText("Carrots");
		// A Tab key press sent to the box leaves it, and that puts the typed value into the
		// record.
		name.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
		RunningApp.settle();
		// its row shows it, and the next request (the Check button) carries it in mode U
		assertEquals(Arrays.asList("Apple", "Banana", "Carrots", "Cheddar"), TableJobTest.shownRecords(list));
		RunningApp.find(app.window.getForm(), MgButton.class).performClick();
		// With (?s), .* crosses the newlines that join the requests; val holds a four-digit length
		// and then the text, so Carrots, with seven letters, gives 0007Carrots.
		RunningApp.waitUntil("no changed record at the server", () -> String.join("\n", app.server.received)
				.matches("(?s).*<rec id=\"3\" mode=\"U\"[^>]*val=\"0007Carrots.*"));
	}

	@Test
	public void rollingBackAChangeFromTheMenuTellsTheServer() throws Exception {
		app = RunningApp.start("Records");
		MgTextBox name = RunningApp.find(app.window.getForm(), MgTextBox.class);
		RunningApp.tap(name);
		name.setText("Apples");
		RunningApp.settle();

		// the form's menu entry Roll back (action 387): the rollback (event 387, option R) goes to the server
		runMenuEntry("Roll back");
		RunningApp.waitUntil("no rollback at the server", () -> String.join("\n", app.server.received)
				.contains("magicevent=\"387\" option=\"R\""));
	}

	@Test
	public void deletingARecordFromTheMenuTellsTheServer() throws Exception {
		app = RunningApp.start("Records");
		RunningApp.settle();
		// the form's menu entry Delete (action 36), confirmed: the view moves on to the next record
		runMenuEntry("Delete");
		((AlertDialog) RunningApp.waitForDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RunningApp.settle();
		// the next request (the Check button) carries the deleted record in mode D
		RunningApp.find(app.window.getForm(), MgButton.class).performClick();
		// Record 1 is the one current at the start, since the menu entry ran before any tap.
		RunningApp.waitUntil("no deleted record at the server", () -> String.join("\n", app.server.received)
				.contains("<rec id=\"1\" mode=\"D\""));
	}

	@Test
	public void creatingARecordFromTheMenuTellsTheServer() throws Exception {
		app = RunningApp.start("Records");
		RunningApp.settle();
		// the form's menu entry New (action 37): the form moves to a new, empty record
		runMenuEntry("New");
		MgTextBox name = RunningApp.find(app.window.getForm(), MgTextBox.class);
		// An empty name box shows that the form is on the new record.
		RunningApp.waitUntil("no new record", () -> name.getText().length() == 0);
		// a name, typed and left by Tab, goes into the new record
		name.setText("Melon");
		name.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
		RunningApp.settle();
		// the next request (the Check button) carries the new record in mode I with its name
		RunningApp.find(app.window.getForm(), MgButton.class).performClick();
		// -\d+ accepts any negative id, which the new record carries here; 0005 is the length of
		// Melon's five letters.
		RunningApp.waitUntil("no new record at the server", () -> String.join("\n", app.server.received)
				.matches("(?s).*<rec id=\"-\\d+\" mode=\"I\"[^>]*val=\"0005Melon.*"));
	}

	// the entry of the window's action-bar menu with that title, selected
	private void runMenuEntry(String title) throws Exception {
		// The options menu is read from the shadow of the window, so no real action bar is needed.
		Menu menu = Shadows.shadowOf(app.window).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			// Titles are CharSequences, hence contentEquals; every entry with the title is
			// clicked, and when none matches nothing happens and no error is raised.
			if (title.contentEquals(menu.getItem(i).getTitle()))
				Shadows.shadowOf(app.window).clickMenuItem(menu.getItem(i).getItemId());
		}
		RunningApp.settle();
	}
}
