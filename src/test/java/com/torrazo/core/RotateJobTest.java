/*
 * Turns the running program to landscape and back through Robolectric's qualifiers and a
 * configuration change. It then checks each named control's bounds against its portrait bounds,
 * shifted by the frame's change in width (dx) and height (dy). For RotateLarge it also scrolls the
 * form's ScrollView to the bottom and types into the bottom box, both before and after the turn.
 * It checks the record's value each time. turnAndBack holds the layout rules, and bounds finds
 * each control by its visible text.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;

import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.runtime.MGDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rotation lays the form out again: the controls of the program Rotate follow the form's growth by
 * their placement (Wide widens, Right moves, Note moves down and widens by half, Fixed stays), and
 * come back when the device turns back; so do those of RotateLarge, a form larger than its window,
 * which stands in its scroll view from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class RotateJobTest extends RunningAppJob {
	@Test
	public void rotationPlacesTheControlsForTheNewSize() throws Exception {
		app = RunningApp.start("Rotate");
		// On the Rotate form the note control is found by its text "Note". On the large form the
		// bottom box is found by the text typed into it.
		turnAndBack("Note");
	}

	// Right and the text box lie beyond the portrait window: they move by the window's change. The
	// form stands in its scroll view from the start: a drag shows its bottom box, which takes a tap
	// and the keys typed next; a tap on Fixed leaves the box, and its text goes to the record. After
	// the turn and back the box has the focus again: the tap puts the caret at its place (the start)
	@Test
	public void rotationPlacesTheControlsOfAFormLargerThanItsWindow() throws Exception {
		app = RunningApp.start("RotateLarge");
		typeAtTheBottom("Apple", " pie");
		// Field 0 of the current row is the bottom box's value. The same Record is checked again
		// after the turn.
		Record rec = (Record) MGDataManager.getInstance().getTaskById("1").getDataView().getCurrentRow();
		assertEquals("Apple pie", rec.getValue(0).trim());

		turnAndBack("Apple pie");
		View frame = app.window.findViewById(android.R.id.content);
		// After turning back the form must still overflow its frame in both directions, so the
		// scroll view is still in use.
		assertTrue("the form fits its window", bounds("Right").right > frame.getWidth() && bounds("Apple pie").bottom > frame.getHeight());
		typeAtTheBottom("Apple pie", "Hot ");
		assertEquals("Hot Apple pie", rec.getValue(0).trim());
	}

	// a drag shows the box, a tap at its place takes the keys typed next; a tap on Fixed leaves it
	private void typeAtTheBottom(String text, String typed) throws InterruptedException {
		// The tap goes to the window's decor view at the box's place, so that the view lying on
		// top there receives it.
		RunningApp.tapAt(app.window, dragToTheBottom(text));
		for (KeyEvent key : RunningApp.keys(typed))
			app.window.dispatchKeyEvent(key);
		RunningApp.tap(RunningApp.findText(app.window.getForm(), "Fixed"));
	}

	// drags the form's scroll view up until it moves no further: the view of the text shows
	private View dragToTheBottom(String text) throws InterruptedException {
		View scroll = app.window.getForm().getContainerView();
		assertTrue("no scroll view holds the form", scroll instanceof ScrollView && scroll.getParent() == app.window.findViewById(android.R.id.content));
		// last starts at -1, which no scroll offset equals, so at least one drag runs. The loop
		// ends when a drag leaves getScrollY unchanged. For example, offsets 0, 300, 420 and then
		// 420 end the loop after three drags.
		for (int last = -1; last != scroll.getScrollY(); ) {
			last = scroll.getScrollY();
			RunningApp.dragUp(scroll);
		}
		View view = RunningApp.findText(app.window.getForm(), text);
		// getGlobalVisibleRect is false when no part of the view is on screen.
		assertTrue(text + " is not shown", view.getGlobalVisibleRect(new Rect()));
		return view;
	}

	private void turnAndBack(String noteText) throws Exception {
		View frame = app.window.findViewById(android.R.id.content);
		int width = frame.getWidth(), height = frame.getHeight();
		// Portrait bounds in the parent's coordinates, taken before any turn.
		Rect wide = bounds("Wide"), right = bounds("Right"), note = bounds(noteText), fixed = bounds("Fixed");

		rotate("+land");
		int dx = frame.getWidth() - width, dy = frame.getHeight() - height;
		// A landscape turn must give a wider and shorter frame. For example, 480x800 turning to
		// 800x480 gives dx=320 and dy=-320.
		assertTrue("the window did not turn", dx > 0 && dy < 0);
		assertEquals(new Rect(wide.left, wide.top, wide.right + dx, wide.bottom), bounds("Wide"));
		assertEquals(new Rect(right.left + dx, right.top, right.right + dx, right.bottom), bounds("Right"));
		// Note moves by dy and widens by half of dx. With dx=320 its right edge grows by 160, and
		// integer division drops half a pixel when dx is odd.
		assertEquals(new Rect(note.left, note.top + dy, note.right + dx / 2, note.bottom + dy), bounds(noteText));
		assertEquals(fixed, bounds("Fixed"));

		// Turning back must restore every rectangle exactly, so no offset builds up across the two
		// layouts.
		rotate("+port");
		assertEquals(wide, bounds("Wide"));
		assertEquals(right, bounds("Right"));
		assertEquals(note, bounds(noteText));
		assertEquals(fixed, bounds("Fixed"));
	}

	// the manifest has EmptyWindow take the turn itself (configChanges): onConfigurationChanged, as on a device
	private void rotate(String orientation) throws InterruptedException {
		// A qualifier starting with "+" changes only the orientation on top of the current ones.
		// The controller then hands the new configuration to the same activity, and settle lets
		// the new layout run.
		RuntimeEnvironment.setQualifiers(orientation);
		app.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		RunningApp.settle();
	}

	private Rect bounds(String text) {
		// findText gives null for text that is not shown, so a missing control fails here.
		View view = RunningApp.findText(app.window.getForm(), text);
		return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	}
}
