/*
 * Runs Dates with its four boxes: Name, Born, Due and Memo. It types digits into Born, picks a day
 * for Due, edits Memo in the edit dialog, and checks each field of task 30's current record after
 * leaving the box. It then checks that Save's request carries all of them. It also checks that an
 * invalid typed date is refused without changing the record, with focus back on Born afterwards.
 * Leaving a box by tapping another one is what writes its value to the record.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;

import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgTextBox;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.runtime.MGDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The program Dates of the sample (stubs/sample/dates.xml): a date typed into a date box, and one
 * picked in the date picker, reach the record as that day (an impossible typed date gets the
 * validator's message, after which the focus is back on the box and the app goes on); the picker
 * opens on the box's date and writes the picked one as the box's picture shows dates; the edit dialog
 * keeps the whole text; the Save button's request carries them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatesJobTest extends RunningAppJob {
	// the box's text replaced by the digits, typed as keys
	private static void type(MgTextBox box, String digits) throws Exception {
		// selectAll first, so the digits replace the shown date instead of being inserted into it.
		box.selectAll();
		for (char digit : digits.toCharArray()) {
			// Digit keycodes are consecutive, so '2' maps to KEYCODE_0 + 2, which is KEYCODE_2.
			box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + digit - '0'));
			// Settling after each key lets the box handle it before the next key is sent.
			RunningApp.settle();
		}
	}

	@Test
	public void typedAndPickedDatesAndTheEditedTextReachTheRecord() throws Exception {
		app = RunningApp.start("Dates");
		// The record is read directly so each field's stored value can be checked. The field index
		// follows box order: 0 Name, 1 Born, 2 Due, 3 Memo.
		Record rec = (Record) MGDataManager.getInstance().getTaskById("30").getDataView().getCurrentRow();
		// Name, Born, Due (date picker), Memo (edit dialog)
		List<MgTextBox> boxes = RunningApp.findAll(app.window.getForm(), MgTextBox.class);
		MgTextBox born = boxes.get(1);

		// the focused date box shows its date; typed digits fill its picture and reach the record
		// as that day (24/12/2023 is day 738878, hex 0B463E)
		RunningApp.tap(born);
		assertEquals("09/05/2001", born.getText().toString());
		type(born, "24122023");
		assertEquals("24/12/2023", born.getText().toString());
		// Tapping Name moves focus off Born, and that is when Born's value is written to field 1.
		RunningApp.tap(boxes.get(0));
		assertEquals("FF3E460B000000000000", rec.getValue(1));

		// the picker opens on Due's date; the picked day is written as the picture shows dates
		RunningApp.tap(boxes.get(2));
		DatePickerDialog picker = (DatePickerDialog) RunningApp.waitForDialog();
		DatePicker dates = picker.getDatePicker();
		// DatePicker months count from 0, so 0 is January. updateDate with month 2 therefore picks
		// the fifth of March.
		assertEquals(20, dates.getDayOfMonth());
		assertEquals(0, dates.getMonth());
		assertEquals(2026, dates.getYear());
		dates.updateDate(2026, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RunningApp.settle();
		assertEquals("05/03/2026", boxes.get(2).getText().toString());
		RunningApp.tap(boxes.get(0));
		assertEquals("FF60490B000000000000", rec.getValue(2));

		// the edit dialog keeps the whole text
		RunningApp.tap(boxes.get(3));
		// The edit dialog's text field is found inside the latest dialog's decor view.
		EditText edit = RunningApp.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
		edit.setText("Fresh");
		// The Done action closes the dialog and writes its text to the box.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		RunningApp.settle();
		assertEquals("Fresh", boxes.get(3).getText().toString());
		RunningApp.tap(boxes.get(0));
		// The stored value is padded to the field's size, so it is trimmed before comparing.
		assertEquals("Fresh", rec.getValue(3).trim());

		// the Save button's event goes to the server with the changed record
		RunningApp.find(app.window.getForm(), MgButton.class).performClick();
		RunningApp.waitUntil("no answer of the server", () -> "Saved.".equals(RunningApp.messageOf(ShadowDialog.getLatestDialog())));
		String request = app.server.received.get(app.server.received.size() - 1);
		// (the record's value as the request escapes it: "=" is "\e")
		assertTrue(request, request.contains("<rec id=\"1\" mode=\"U\" val=\"0004Kiwi/z5GCwAAAAAAAA\\e\\e/2BJCwAAAAAAAA\\e\\e0005Fresh\""));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RunningApp.settle();

		// an impossible typed date gets the validator's message and stays out of the record
		RunningApp.tap(born);
		// 30/02/2023 does not exist.
		type(born, "30022023");
		// (the client then waits on the message box: no settle)
		RunningApp.touch(boxes.get(0));
		RunningApp.waitUntil("no message for the impossible date", () -> "Invalid date".equals(RunningApp.messageOf(ShadowDialog.getLatestDialog())));
		// Field 1 still holds the earlier valid date.
		assertEquals("FF3E460B000000000000", rec.getValue(1));

		// after OK the focus is on the refused box; a valid date typed there reaches the record, and
		// the name box then takes a tap and a key
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RunningApp.settle();
		// After OK, the focus is back on Born, ready for a corrected date.
		assertTrue(born.isFocused());
		type(born, "01012000");
		RunningApp.tap(boxes.get(0));
		assertEquals("FF08240B000000000000", rec.getValue(1));
		boxes.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
		RunningApp.tap(born);
		// The Z key lands after "Kiwi", so Name becomes "Kiwiz" once Born's tap moves the focus
		// away. It is trimmed because of the padding.
		assertEquals("Kiwiz", rec.getValue(0).trim());
	}
}
