package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rotation lays the form out again: the controls of the program Rotate follow the form's growth by
 * their placement (Wide widens, Right moves, Note moves down and widens by half, Fixed stays), and
 * come back when the device turns back; so do those of RotateLarge, a form larger than its window.
 */
@RunWith(RobolectricTestRunner.class)
public class RotateJobTest extends RunningAppJob {
	@Test
	public void rotationPlacesTheControlsForTheNewSize() throws Exception {
		turnAndBack("Rotate", "Note");
	}

	// Right and the text box (Apple) lie beyond the portrait window: they move by the window's change
	@Test
	public void rotationPlacesTheControlsOfAFormLargerThanItsWindow() throws Exception {
		turnAndBack("RotateLarge", "Apple");
		View frame = app.window.findViewById(android.R.id.content);
		assertTrue("the form fits its window", bounds("Right").right > frame.getWidth() && bounds("Apple").bottom > frame.getHeight());
	}

	private void turnAndBack(String program, String noteText) throws Exception {
		app = RunningApp.start(program);
		View frame = app.window.findViewById(android.R.id.content);
		int width = frame.getWidth(), height = frame.getHeight();
		Rect wide = bounds("Wide"), right = bounds("Right"), note = bounds(noteText), fixed = bounds("Fixed");

		rotate("+land");
		int dx = frame.getWidth() - width, dy = frame.getHeight() - height;
		assertTrue("the window did not turn", dx > 0 && dy < 0);
		assertEquals(new Rect(wide.left, wide.top, wide.right + dx, wide.bottom), bounds("Wide"));
		assertEquals(new Rect(right.left + dx, right.top, right.right + dx, right.bottom), bounds("Right"));
		assertEquals(new Rect(note.left, note.top + dy, note.right + dx / 2, note.bottom + dy), bounds(noteText));
		assertEquals(fixed, bounds("Fixed"));

		rotate("+port");
		assertEquals(wide, bounds("Wide"));
		assertEquals(right, bounds("Right"));
		assertEquals(note, bounds(noteText));
		assertEquals(fixed, bounds("Fixed"));
	}

	// the manifest has EmptyWindow take the turn itself (configChanges): onConfigurationChanged, as on a device
	private void rotate(String orientation) throws InterruptedException {
		RuntimeEnvironment.setQualifiers(orientation);
		app.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		RunningApp.settle();
	}

	private Rect bounds(String text) {
		View view = RunningApp.findText(app.window.getForm(), text);
		return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
	}
}
