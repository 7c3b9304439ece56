package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torrazo.controls.MgButton;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.session.ServerSession;
import com.torrazo.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would (the manifest's application and launcher activity) against the
 * stand-in server, waits for the first form, and prints what the screen shows. The README's start
 * command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private static final long TIMEOUT_MS = 60000;
	private static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		server = new StandInServer(0, new File("stubs/sample"));
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void theFirstFormShowsTheSampleControls() throws Exception {
		// the client's state lives in singletons, which the sandbox keeps from one test class to the
		// next: start from a fresh context that points at this server
		MGDataManager.reset();
		ServerSession.resetInstance();
		ClientContext.getInstance().prepare();
		ClientContext.getInstance().setSetting(ClientContext.KEY_SERVER, "http://127.0.0.1:" + server.getPort());
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Intent formIntent = waitForStartedActivity(splash);
		assertNotNull("no form was opened", formIntent);

		EmptyWindow window = Robolectric.buildActivity(EmptyWindow.class, formIntent).setup().get();
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (window.getForm() == null && System.currentTimeMillis() < deadline)
			pump();
		assertNotNull("the form was not shown", window.getForm());
		for (int i = 0; i < 20; i++)
			pump();

		List<String> screen = new ArrayList<String>();
		screen.add("window: " + window.getTitle());
		describe(window.getForm(), "  ", screen);
		for (String line : screen)
			System.out.println(line);

		// the controls show the current record, the table its records, each as the app computed it
		String all = String.join("\n", screen);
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
		assertTrue(all, all.contains("MgTextBox \"Apple\"\n            MgTextBox \"F\""));
		assertTrue(all, all.contains("TextView \"General\"\n          TextView \"Notes\""));

		// the Check button's handler has the server run its operation, which answers with a message box
		find(window.getForm(), MgButton.class).performClick();
		Dialog box = null;
		deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while ((box = ShadowDialog.getLatestDialog()) == null && System.currentTimeMillis() < deadline)
			pump();
		assertNotNull("no message box", box);
		TextView message = box.findViewById(android.R.id.message);
		assertEquals("The sample program answered the Check button.", message.getText().toString());
	}

	private static View find(View view, Class<?> kind) {
		if (kind.isInstance(view))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), kind);
			if (found != null)
				return found;
		}
		return null;
	}

	private static Intent waitForStartedActivity(Activity from) throws InterruptedException {
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < deadline) {
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next == null)
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null
					&& next.getComponent().getClassName().equals(EmptyWindow.class.getName()))
				return next;
			pump();
		}
		return null;
	}

	// lets the UI thread run what the client thread posted to it
	private static void pump() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}

	private static void describe(View view, String indent, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view instanceof CompoundButton)
			line.append(" [").append(((CompoundButton) view).isChecked() ? "x" : " ").append("]");
		if (view instanceof TextView)
			line.append(" \"").append(((TextView) view).getText()).append('"');
		if (view instanceof AdapterView && !(view instanceof ListView)) {
			Object item = ((AdapterView<?>) view).getSelectedItem();
			line.append(" = ").append(item);
		}
		out.add(line.toString());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				describe(group.getChildAt(i), indent + "  ", out);
		}
	}
}
