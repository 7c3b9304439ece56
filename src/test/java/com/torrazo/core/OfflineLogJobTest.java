/*
 * Runs three starts in order: online with offline mode on, which stores the first reply; then with
 * offline mode off, which leaves the client LOCAL; then online again. In the local start a click
 * writes the button's event into CS0.log. The next online start must be REMOTE, remove the log,
 * and have sent the event to the server.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.torrazo.controls.MgButton;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.cache.CacheFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * J19: an action of the user in a local start (the program OfflineLog, stubs/sample/offlinelog.xml)
 * is kept in an offline log (CS*.log), which the next online start sends to the server and removes.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineLogJobTest extends RunningAppJob {
	/**
	 * The log's path is built per test instance from the client's cache directory; the test only
	 * reads and waits on it.
	 */
	private final File log = new File(CacheFiles.getUniRiaCacheDirectory(), "CS0.log");

	@Test
	public void anActionOfflineIsLoggedAndSentByTheNextOnlineStart() throws Exception {
		// The online start comes first because the local start that follows needs its stored
		// reply.
		startWithOfflineMode("OfflineLog", true);
		startWithOfflineMode("OfflineLog", false);
		assertEquals(ClientLauncher.ClientMode.LOCAL, ClientLauncher.getMode());

		// the Check button's event, which goes to the server online, goes to the offline log
		RunningApp.find(app.window.getForm(), MgButton.class).performClick();
		// Polled, because the client thread writes the log after the click returns.
		RunningApp.waitUntil("no offline log was written", log::isFile);
		String logged = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(logged, logged.contains("magicevent=\"420\""));

		// the next start reaches the server: it sends the log and removes it
		startWithOfflineMode("OfflineLog", true);
		assertEquals(ClientLauncher.ClientMode.REMOTE, ClientLauncher.getMode());
		// The log's removal is awaited first, then the requests are searched.
		RunningApp.waitUntil("the offline log was not removed", () -> !log.exists());
		// anyMatch searches every request, since the logged event may travel in any of the start's
		// requests.
		assertTrue(app.server.received.toString(), app.server.received.stream().anyMatch(r -> r.contains("magicevent=\"420\"")));
	}
}
