package com.torrazo.core;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.TextView;

import com.torrazo.controls.MgButton;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.unipaas.GuiCommands;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The program RoundTrips of the sample (stubs/sample/rounds.xml): a raised event that no handler
 * of the client takes goes to the server, whose verify commands show as a message box and as the
 * status text; an expression that the server evaluates gives its result to the field it is assigned to.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRoundTripJobTest {
	private RunningApp app;

	@After
	public void stopServer() {
		if (app != null)
			app.stop();
	}

	/** the form's buttons in their order: Raise, Evaluate */
	private MgButton button(int index) {
		return RunningApp.findAll(app.window.getForm(), MgButton.class).get(index);
	}

	@Test
	public void theServerAnswersARaisedEventAndReturnsAnExpressionsValue() throws Exception {
		app = RunningApp.start("RoundTrips");
		// the Evaluate button's handler assigns expression 12, which the server evaluates, to the field Answer
		Field answer = (Field) MGDataManager.getInstance().getTaskById("19").getDataView().getField(1);
		button(1).performClick();
		RunningApp.waitUntil("no result", () -> "Sample".equals(answer.getCurrentValue().trim()));

		button(0).performClick();
		AlertDialog box = (AlertDialog) RunningApp.waitForDialog();
		assertEquals("The server answered the raised event.",
				((TextView) box.findViewById(android.R.id.message)).getText().toString());
		assertEquals("Server", Shadows.shadowOf(box).getTitle().toString());
		assertEquals("Status from the server", GuiCommands.getStatusText());
	}
}
