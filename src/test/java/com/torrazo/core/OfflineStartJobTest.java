package com.torrazo.core;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import com.torrazo.controls.MgButton;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.local.ClientServices;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.session.ServerSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * J17: the program Offline (stubs/sample/offline.xml) started online with offline mode on, then
 * again with the server unreachable (a class of its own: the local start leaves the client local).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartJobTest extends RunningAppJob {
	/** A second start with the server unreachable goes local and opens the form from the stored first reply. */
	@Test
	public void aStartWithTheServerUnreachableRunsLocally() throws Exception {
		app = RunningApp.serve();
		ClientContext.getInstance().setSetting(ClientContext.KEY_PROGRAM, "Offline");
		ClientContext.getInstance().setSetting(ClientContext.KEY_OFFLINE, "Y");
		app.open();
		// the program ends (Back) and the server stops
		app.window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		RunningApp.waitUntil("the app did not end", CoreApplication.getInstance().MainAct::isFinishing);
		app.stop();
		int requests = app.server.received.size();

		// the app starts again as in a new process: no client thread, a fresh local client
		Field thread = CoreApplication.class.getDeclaredField("clientThread");
		thread.setAccessible(true);
		((Thread) thread.get(CoreApplication.getInstance())).join(RunningApp.TIMEOUT_MS);
		thread.set(CoreApplication.getInstance(), null);
		Field local = ClientServices.class.getDeclaredField("instance");
		local.setAccessible(true);
		local.set(null, null);
		MGDataManager.reset();
		ServerSession.resetInstance();
		ClientContext.getInstance().prepare();
		app.open();

		assertEquals(ClientLauncher.ClientMode.LOCAL, ClientLauncher.getMode());
		assertEquals("Offline", app.window.getTitle().toString());
		assertEquals("Check", RunningApp.find(app.window.getForm(), MgButton.class).getText().toString());
		assertEquals(requests, app.server.received.size());
	}
}
