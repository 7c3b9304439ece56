package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.torrazo.controls.MgButton;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.cache.CacheFiles;
import com.torrazo.richclient.local.ClientServices;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.session.ServerSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * J19: an action of the user in a local start (the program OfflineLog, stubs/sample/offlinelog.xml)
 * is kept in an offline log (CS*.log), which the next online start sends to the server and removes.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineLogJobTest extends RunningAppJob {
	private final File log = new File(CacheFiles.getUniRiaCacheDirectory(), "CS0.log");

	/** Ends the program (Back) and starts the app again as in a new process, with a server or with none. */
	private void restart(boolean online) throws Exception {
		app.window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		RunningApp.waitUntil("the app did not end", CoreApplication.getInstance().MainAct::isFinishing);
		app.stop();
		Field thread = CoreApplication.class.getDeclaredField("clientThread");
		thread.setAccessible(true);
		((Thread) thread.get(CoreApplication.getInstance())).join(RunningApp.TIMEOUT_MS);
		thread.set(CoreApplication.getInstance(), null);
		Field local = ClientServices.class.getDeclaredField("instance");
		local.setAccessible(true);
		local.set(null, null);
		if (online)
			app = RunningApp.serve();
		else {
			MGDataManager.reset();
			ServerSession.resetInstance();
			ClientContext.getInstance().prepare();
		}
		ClientContext.getInstance().setSetting(ClientContext.KEY_PROGRAM, "OfflineLog");
		ClientContext.getInstance().setSetting(ClientContext.KEY_OFFLINE, "Y");
		app.open();
	}

	@Test
	public void anActionOfflineIsLoggedAndSentByTheNextOnlineStart() throws Exception {
		app = RunningApp.serve();
		ClientContext.getInstance().setSetting(ClientContext.KEY_PROGRAM, "OfflineLog");
		ClientContext.getInstance().setSetting(ClientContext.KEY_OFFLINE, "Y");
		app.open();
		restart(false);
		assertEquals(ClientLauncher.ClientMode.LOCAL, ClientLauncher.getMode());

		// the Check button's event, which goes to the server online, goes to the offline log
		RunningApp.find(app.window.getForm(), MgButton.class).performClick();
		RunningApp.waitUntil("no offline log was written", log::isFile);
		String logged = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(logged, logged.contains("magicevent=\"420\""));

		// the next start reaches the server: it sends the log and removes it
		restart(true);
		assertEquals(ClientLauncher.ClientMode.REMOTE, ClientLauncher.getMode());
		RunningApp.waitUntil("the offline log was not removed", () -> !log.exists());
		assertTrue(app.server.received.toString(), app.server.received.stream().anyMatch(r -> r.contains("magicevent=\"420\"")));
	}
}
