package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgTextBox;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.unipaas.GuiCommands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program RoundTrips of the sample (stubs/sample/rounds.xml): a raised event that no handler
 * of the client takes goes to the server, whose verify commands show as a message box and as the
 * status text; an expression that the server evaluates gives its result to the field it is assigned to,
 * whose text box shows it; a handler's expression shows a message box (function 0x52).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRoundTripJobTest extends RunningAppJob {
	/** the form's buttons in their order: Raise, Evaluate, Open, Notice */
	private MgButton button(int index) {
		return RunningApp.findAll(app.window.getForm(), MgButton.class).get(index);
	}

	@Test
	public void theServerAnswersARaisedEventAndReturnsAnExpressionsValue() throws Exception {
		app = RunningApp.start("RoundTrips");
		// a touch on the Raise button whose finger slides off it before the release raises nothing
		int sent = app.server.received.size();
		long t = SystemClock.uptimeMillis();
		button(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		button(0).dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 5, -300, 0));
		button(0).dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 5, -300, 0));
		RunningApp.settle();
		assertEquals(sent, app.server.received.size());

		// the Evaluate button's handler assigns expression 12, which the server evaluates, to the field Answer
		Field answer = (Field) MGDataManager.getInstance().getTaskById("19").getDataView().getField(1);
		button(1).performClick();
		RunningApp.waitUntil("no result", () -> "Sample".equals(answer.getCurrentValue().trim()));
		MgTextBox shown = RunningApp.find(app.window.getForm(), MgTextBox.class);
		RunningApp.waitUntil("the result was not shown", () -> "Sample".equals(shown.getText().toString().trim()));

		// a tap on it raises it
		RunningApp.touch(button(0));
		AlertDialog box = (AlertDialog) RunningApp.waitForDialog();
		assertEquals("The server answered the raised event.",
				((TextView) box.findViewById(android.R.id.message)).getText().toString());
		assertEquals("Server", Shadows.shadowOf(box).getTitle().toString());
		assertEquals("Status from the server", GuiCommands.getStatusText());
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// each request carries the session counter that the server handed on (the first 0), and
		// none the offline client's initial-request tag
		for (int i = 0; i < app.server.queries.size(); i++) {
			String query = app.server.queries.get(i);
			assertTrue(query, query.endsWith("&SESSION=" + i) && !query.contains("OFFLINERCINITIALREQUEST"));
		}

		button(3).performClick();
		RunningApp.waitUntil("no message box", () -> ShadowDialog.getLatestDialog() != box);
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals("Shown by an expression.", RunningApp.messageOf(notice));
		assertEquals("Notice", Shadows.shadowOf(notice).getTitle().toString());
	}
}
