/*
 * Starts Offline with offline mode on while the server runs, and checks what the first reply
 * leaves for a later start without it. That is a stored user-info file holding the form, and the
 * image file copied byte for byte into the cache. It then checks that the client still handles a
 * button click online, and that the click's request carries flow-monitoring messages because the
 * first reply turned them on.
 */
package com.torrazo.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.torrazo.controls.MgButton;
import com.torrazo.richclient.cache.CacheFiles;
import com.torrazo.richclient.local.ClientServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Offline and local data (jobs J17-J20): the program Offline of the sample (stubs/sample/offline.xml)
 * started with offline mode on.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobTest extends RunningAppJob {
	@Test
	public void anOnlineStartWithOfflineModeKeepsWorkingAndStoresTheUserInfo() throws Exception {
		startWithOfflineMode("Offline", true);
		// Writes the window's rendered text to standard output, so a test log shows what the form
		// held.
		System.out.println(RunningApp.screen(app.window));

		// the first reply is kept for a later start without the server
		assertTrue(new File(ClientServices.getInstance().getUserInfoPath()).isFile());
		ClientServices.getInstance().load();
		String stored = ClientServices.getInstance().getUserInfoContent();
		assertTrue(stored, stored.contains("<form name=\"Offline\""));

		// the image control's server path gets its client path from the server with the first
		// request, and the file (its bytes as they are) lands in the cache
		assertTrue(app.server.received.contains("CACHE=/images/logo.png|01/12/2026 10:00:00"));
		// The cached copy sits under the cache directory at the file's server path and must equal
		// the sample's source file exactly, so no re-encoding took place.
		assertArrayEquals(Files.readAllBytes(new File("stubs/sample/images/logo.png").toPath()),
				Files.readAllBytes(new File(CacheFiles.getCacheDirectory(), "images/logo.png").toPath()));

		// and the client goes on: the Check button's operation answers with a message box
		RunningApp.find(app.window.getForm(), MgButton.class).performClick();
		// The message box proves that the server operation ran after the offline-mode start.
		Dialog box = RunningApp.waitForDialog();
		assertEquals("The sample program answered the Check button.",
				((TextView) box.findViewById(android.R.id.message)).getText().toString());
		// the first reply turned flow monitoring on: the request of the click carries its messages
		String request = app.server.received.get(app.server.received.size() - 1);
		assertTrue(request, request.contains("<flwmtr_msg>"));
	}
}
