package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;

import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.TableControl;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.local.ClientServices;
import com.torrazo.richclient.repository.sync.RepositorySynchronizerTest;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.session.ServerSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * J17: the program OfflineDb (stubs/sample/offlinedb.xml) started online with offline mode on, then
 * again with the server unreachable (a class of its own: the local start leaves the client local).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartJobTest extends RunningAppJob {
	/**
	 * A second start with the server unreachable goes local and opens the form from the stored first
	 * reply, its table with the rows of the local table Customers.
	 */
	@Test
	public void aStartWithTheServerUnreachableRunsLocally() throws Exception {
		// the local table holds the customers Al and Bo, whom the server's rows don't name
		LocalDataJobTest.earlierStart();
		RepositorySynchronizerTest.insert(RepositorySynchronizerTest.load(LocalDataJobTest.OLD_DBH).tables.values().iterator().next(), 2L, "Bo");
		app = RunningApp.serve();
		ClientContext.getInstance().setSetting(ClientContext.KEY_PROGRAM, "OfflineDb");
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
		assertEquals("OfflineDb", app.window.getTitle().toString());
		assertEquals("Check", RunningApp.find(app.window.getForm(), MgButton.class).getText().toString());
		ListView rows = RunningApp.find(app.window.getForm(), TableControl.class).getListView();
		RunningApp.waitUntil("the table shows no local rows", () -> rows.getChildCount() >= 2
				&& RunningApp.find(rows.getChildAt(0), MgTextBox.class).getText().toString().trim().equals("Al")
				&& RunningApp.find(rows.getChildAt(1), MgTextBox.class).getText().toString().trim().equals("Bo"));
		RunningApp.settle();
		assertTrue("the client stopped", ((Thread) thread.get(CoreApplication.getInstance())).isAlive());
		assertEquals(requests, app.server.received.size());
	}
}
