package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgCheckBox;
import com.torrazo.controls.MgComboBox;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MgTextBox;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.gui.low.ControlDataStore;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.unipaas.management.gui.ControlBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/**
 * The input form of the sample (input.xml): the user's taps reach the runtime, what is typed,
 * picked or ticked reaches the record (an impossible date is refused with the validator's message),
 * a text box opens its picker, a button's handler shows the values it computed, and the controls of
 * a tab page stand on their page. On a new record of the Products form (records.xml), a category
 * picked from the drop-down of a combo box that shows no item reaches the box and the record.
 */
@RunWith(RobolectricTestRunner.class)
public class InputJobTest extends RunningAppJob {
	private static void choose(RadioButton option) throws Exception {
		option.setPressed(true);
		option.performClick();
		option.setPressed(false);
		RunningApp.settle();
	}

	private static ControlBase model(View view) {
		return (ControlBase) ControlDataStore.getInstance().findInfo(view).getModel();
	}

	@Test
	public void theUsersInputReachesTheRuntime() throws Exception {
		app = RunningApp.start("Input");
		Task task = MGDataManager.getInstance().getTaskById("1");
		List<MgTextBox> boxes = RunningApp.findAll(app.window.getForm(), MgTextBox.class);
		// the form opens on its first control
		assertSame(model(boxes.get(0)), ClientContext.getInstance().getFocusedControl());

		// a number read from the record is whole: 10 packed bytes, 20 hex digits
		assertEquals(20, ((Field) task.getDataView().getField(4)).getValue(false).length());

		// a tapped control gets the runtime's focus and is the task's parked control
		for (int i : new int[] { 0, 1, 2 }) {
			RunningApp.tap(boxes.get(i));
			ControlBase tapped = model(boxes.get(i));
			assertSame(tapped, ClientContext.getInstance().getFocusedControl());
			assertSame(tapped, task.getLastParkedControl());
			assertSame(tapped, ClientManager.getCurrentControl());
		}

		// a signed number box (Balance, picture N5) keeps a typed negative value: tapped again it shows
		// its sign, and left by Tab untouched the record keeps it (-7 is hex F9FFFFFF, -12 F4FFFFFF)
		Record row = (Record) task.getDataView().getCurrentRow();
		MgTextBox balance = (MgTextBox) ViewUtils.getView(task.getForm().getControl(12));
		for (String[] typed : new String[][] { { "-7", "FFF9FFFFFF0000000000" }, { "-12", "FFF4FFFFFF0000000000" } }) {
			RunningApp.tap(balance);
			balance.selectAll();
			for (KeyEvent key : RunningApp.keys(typed[0])) {
				balance.dispatchKeyEvent(key);
				RunningApp.settle();
			}
			RunningApp.tap(boxes.get(0));
			assertEquals(typed[1], row.getValue(9));
			RunningApp.tap(balance);
			assertEquals(typed[0], balance.getText().toString().trim());
			balance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
			RunningApp.settle();
			assertEquals(typed[1], row.getValue(9));
		}

		// a number box shows its value plainly while it is focused, and left by Tab keeps it (Price
		// 345.60, picture ###.##); the focused Qty then shows 64
		RunningApp.tap(boxes.get(1));
		assertEquals("345.60", boxes.get(1).getText().toString());
		boxes.get(1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
		RunningApp.settle();
		assertEquals("42032D3C000000000000", ((Record) task.getDataView().getCurrentRow()).getValue(4));
		assertEquals("345.60", boxes.get(1).getText().toString());
		assertSame(model(boxes.get(2)), ClientContext.getInstance().getFocusedControl());
		assertEquals("64", boxes.get(2).getText().toString().trim());

		// keys typed into Qty (picture 5) go through its picture: a letter is refused with the
		// picture's message, the digits stay
		boxes.get(2).selectAll();
		for (int key : new int[] { KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_2 }) {
			boxes.get(2).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			RunningApp.settle();
			if (key == KeyEvent.KEYCODE_A) {
				RunningApp.waitUntil("no message for the letter", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
						&& ShadowDialog.getLatestDialog().isShowing());
				assertEquals("Invalid character", RunningApp.messageOf(ShadowDialog.getLatestDialog()));
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				RunningApp.settle();
			}
		}
		RunningApp.waitUntil("the digits are not in Qty", () -> "42".equals(boxes.get(2).getText().toString().trim()));

		// Tab (action 63 by the key map) moves the runtime's focus on to the next control in tab order
		boxes.get(2).onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
		RunningApp.settle();
		assertSame(model(boxes.get(3)), ClientContext.getInstance().getFocusedControl());
		assertSame(model(boxes.get(3)), task.getCurrentPanel());
		assertEquals("FF2A0000000000000000", ((Record) task.getDataView().getCurrentRow()).getValue(5));

		// a date, a name, a price and a category picked in the combo box reach the record when the
		// focus leaves their control
		Record rec = (Record) task.getDataView().getCurrentRow();
		boxes.get(3).setText("15082024");
		RunningApp.tap(boxes.get(0));
		// the record keeps a date as its day number (15/08/2024 is day 739113, hex 0B4729)
		assertEquals("FF29470B000000000000", rec.getValue(6));
		assertEquals("15/08/2024", boxes.get(3).getText().toString());
		boxes.get(0).setText("Pear");
		RunningApp.tap(boxes.get(1));
		assertEquals("Pear", rec.getValue(0).trim());
		String noPrice = rec.getValue(4);
		boxes.get(1).setText("19.95");
		RunningApp.find(app.window.getForm(), MgComboBox.class).setSelection(2);
		RunningApp.settle();
		assertNotEquals(noPrice, rec.getValue(4));
		assertEquals(" 19.95", boxes.get(1).getText().toString());
		RunningApp.tap(boxes.get(0));
		assertEquals("D", rec.getValue(1));
		assertTrue(rec.isModified());

		// a ticked check box and a chosen radio option reach the record
		MgCheckBox check = RunningApp.find(app.window.getForm(), MgCheckBox.class);
		List<RadioButton> sizes = RunningApp.findAll(app.window.getForm(), RadioButton.class);
		check.performClick();
		RunningApp.settle();
		choose(sizes.get(2));
		assertEquals(check.isChecked() ? "1" : "0", rec.getValue(2));
		assertEquals("L", rec.getValue(3));
		choose(sizes.get(0));
		RunningApp.tap(boxes.get(0));
		assertEquals("S", rec.getValue(3));

		// the Calc button's handler: Name := Trim(Name) & "!", Notes by the check box; the form
		// shows them, and its server operation goes to the server
		RunningApp.find(app.window.getForm(), MgButton.class).performClick();
		RunningApp.waitUntil("no answer of the server", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
		// the server operation's request carries the task's data view with the changed record
		String request = app.server.received.get(app.server.received.size() - 1);
		assertTrue(request, request.contains("<command type=\"execoper\""));
		assertTrue(request, request.contains("<dataview taskid=\"1\""));
		assertTrue(request, request.contains("<rec id=\"1\" mode=\"U\" val=\"0005Pear!0001D1"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RunningApp.waitUntil("the form shows the handler's values", () -> "Pear!".equals(boxes.get(0).getText().toString()));

		// the label and the text box of the second tab page are on that page
		MgTabControl tabs = RunningApp.find(app.window.getForm(), MgTabControl.class);
		for (int i : new int[] { 10, 11 }) {
			View view = (View) ViewUtils.getView(task.getForm().getControl(i));
			assertSame(tabs.getTabPages().get(1), view.getParent());
		}

		// the date field opens its picker (property 669)
		RunningApp.tap(boxes.get(3));
		assertTrue(String.valueOf(ShadowDialog.getLatestDialog()), ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		ShadowDialog.getLatestDialog().dismiss();

		// an impossible date gets the picture's message, stays out of the record and keeps the focus
		boxes.get(3).setText("31022023");
		RunningApp.tap(boxes.get(0));
		RunningApp.waitUntil("no message for the impossible date", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Invalid date", RunningApp.messageOf(ShadowDialog.getLatestDialog()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RunningApp.settle();
		assertEquals("FF29470B000000000000", rec.getValue(6));
		assertSame(model(boxes.get(3)), ClientContext.getInstance().getFocusedControl());
	}

	@Test
	public void theItemAtTheSpinnersPositionPickedOnANewRecordReachesIt() throws Exception {
		app = RunningApp.start("Records");
		RunningApp.settle();
		// the menu entry New (action 37) of the Products form: a new record, whose category box
		// shows no item while its spinner stays on the first record's item (Fruit, position 0)
		Menu menu = shadowOf(app.window).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if ("New".contentEquals(menu.getItem(i).getTitle()))
				shadowOf(app.window).clickMenuItem(menu.getItem(i).getItemId());
		}
		RunningApp.settle();
		Record rec = (Record) MGDataManager.getInstance().getTaskById("1").getDataView().getCurrentRow();
		MgComboBox combo = RunningApp.find(app.window.getForm(), MgComboBox.class);
		assertEquals(-1, combo.getSelectedItemPosition());
		assertEquals("", ((TextView) combo.getSelectedView()).getText().toString());

		// a spinner closes its drop-down at the next layout while its window is not visible, as
		// Robolectric's windows are not (they are not drawn): the box's window counts as visible
		java.lang.reflect.Field attached = View.class.getDeclaredField("mAttachInfo");
		attached.setAccessible(true);
		java.lang.reflect.Field visibility = attached.get(combo).getClass().getDeclaredField("mWindowVisibility");
		visibility.setAccessible(true);
		visibility.setInt(attached.get(combo), View.VISIBLE);
		// a finger drags down out of the box: the spinner opens its drop-down (a tap does not)
		long t = SystemClock.uptimeMillis();
		int below = combo.getHeight() + 100;
		combo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		combo.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 5, below, 0));
		combo.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, below, 0));
		RunningApp.settle();
		// the drop-down's list, in a window of its own: a tap on its first item, the list takes it
		// as a click once the item has shown its press
		ListView list = null;
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			if (name.startsWith("PopupWindow:"))
				list = RunningApp.find(WindowManagerGlobal.getInstance().getRootView(name), ListView.class);
		}
		assertEquals("Fruit", ((TextView) list.getChildAt(0)).getText().toString());
		RunningApp.tap(list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
		RunningApp.settle();

		// the box shows the picked item, and the record gets it when the focus leaves the box
		assertEquals("Fruit", ((TextView) combo.getSelectedView()).getText().toString());
		RunningApp.tap(RunningApp.find(app.window.getForm(), MgTextBox.class));
		assertEquals("F", rec.getValue(1));
	}

	@Test
	public void aKeyboardsTextLongerThanTheFieldIsNotTaken() throws Exception {
		app = RunningApp.start("Input");
		MgTextBox name = RunningApp.findAll(app.window.getForm(), MgTextBox.class).get(0);
		RunningApp.tap(name);
		String before = name.getText().toString();
		// Name holds 30 characters: the keyboard's commit of 32 more leaves the box as it was
		name.onCreateInputConnection(new EditorInfo()).commitText("abcdefghijklmnopqrstuvwxyzabcdef", 1);
		RunningApp.settle();
		assertEquals(before, name.getText().toString());
	}
}
