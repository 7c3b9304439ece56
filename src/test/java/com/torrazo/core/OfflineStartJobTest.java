/*
 * Seeds the local Customers table with the rows Al and Bo, starts OfflineDb online with offline
 * mode on to store the first reply, then starts it again with the server unreachable. The local
 * start must show the form from the stored reply with the local rows, keep the client thread
 * alive, and send nothing. An update and an insert made through the form must then reach both the
 * SQLite table and CS0.log. RepositorySynchronizerTest's helpers read the table's rows directly,
 * so the checks do not depend on the form.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.ListView;

import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.TableControl;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.cache.CacheFiles;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.repository.sync.RepositorySynchronizerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/**
 * J17: the program OfflineDb (stubs/sample/offlinedb.xml) started online with offline mode on, then
 * again with the server unreachable (a class of its own: the local start leaves the client local).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartJobTest extends RunningAppJob {
	/**
	 * A second start with the server unreachable goes local and opens the form from the stored first
	 * reply, its table with the rows of the local table Customers; a record changed or added there is written
	 * to that table and to the offline log.
	 */
	@Test
	public void aStartWithTheServerUnreachableRunsLocally() throws Exception {
		// the local table holds the customers Al and Bo, whom the server's rows don't name
		LocalDataJobTest.earlierStart();
		// Parsing the old definition again gives a DataSource on the same table. earlierStart
		// already inserted Al with Id 1, so Bo gets Id 2.
		DataSource customers = RepositorySynchronizerTest.load(LocalDataJobTest.OLD_DBH).tables.values().iterator().next();
		RepositorySynchronizerTest.insert(customers, 2L, "Bo");
		// This online start stores the reply that the local start below opens its form from.
		startWithOfflineMode("OfflineDb", true);
		// the program ends (Back), the server stops and the app starts again as in a new process
		startWithOfflineMode("OfflineDb", false);
		// Requests counted once the local start is done; any later request breaks the equality
		// checked after the rows appear.
		int requests = app.server.received.size();

		assertEquals(ClientLauncher.ClientMode.LOCAL, ClientLauncher.getMode());
		assertEquals("OfflineDb", app.window.getTitle().toString());
		assertEquals("Check", RunningApp.find(app.window.getForm(), MgButton.class).getText().toString());
		ListView rows = RunningApp.find(app.window.getForm(), TableControl.class).getListView();
		// Polled until at least two rows are shown and the first two read Al and Bo in that order.
		RunningApp.waitUntil("the table shows no local rows", () -> rows.getChildCount() >= 2
				&& RunningApp.find(rows.getChildAt(0), MgTextBox.class).getText().toString().trim().equals("Al")
				&& RunningApp.find(rows.getChildAt(1), MgTextBox.class).getText().toString().trim().equals("Bo"));
		RunningApp.settle();
		// The private field clientThread is read by reflection. A thread that has ended would mean
		// the local start stopped after showing its form.
		Field thread = CoreApplication.class.getDeclaredField("clientThread");
		thread.setAccessible(true);
		assertTrue("the client stopped", ((Thread) thread.get(CoreApplication.getInstance())).isAlive());
		assertEquals(requests, app.server.received.size());

		// Al's name typed over in the name's text box and left for the table: then Check
		List<MgTextBox> boxes = RunningApp.findAll(app.window.getForm(), MgTextBox.class);
		// The name box is taken as the last box findAll returns, after the boxes of the table's
		// rows.
		MgTextBox name = boxes.get(boxes.size() - 1);
		RunningApp.tap(name);
		name.setText("Cy");
		// Tapping the first row's box moves focus out of the name box, which commits Cy to Al's
		// record before Check runs.
		RunningApp.tap(RunningApp.find(rows.getChildAt(0), MgTextBox.class));
		RunningApp.find(app.window.getForm(), MgButton.class).performClick();
		RunningApp.settle();
		// Rows are read straight from the SQLite table; the trimmed first row must show Id 1 with
		// the new name.
		RunningApp.waitUntil("the local table holds no Cy", () -> RepositorySynchronizerTest.rows(customers).get(0).trim().equals("1|Cy"));
		String logged = new String(Files.readAllBytes(new File(CacheFiles.getUniRiaCacheDirectory(), "CS0.log").toPath()), "UTF-8");
		assertTrue(logged, logged.contains("mode=\"U\" val=\"0002Cy\""));

		// a new record (the menu entry New, action 37) named Di, then Check: a new row and a logged insert
		Menu menu = Shadows.shadowOf(app.window).getOptionsMenu();
		RunningApp.waitUntil("no menu", () -> menu.size() > 0);
		// Settling after the menu click lets the new record open before its name is typed.
		Shadows.shadowOf(app.window).clickMenuItem(menu.getItem(0).getItemId());
		RunningApp.settle();
		RunningApp.tap(name);
		name.setText("Di");
		RunningApp.tap(RunningApp.find(rows.getChildAt(0), MgTextBox.class));
		RunningApp.find(app.window.getForm(), MgButton.class).performClick();
		RunningApp.settle();
		// The table must then hold exactly three rows, and the space after Di comes from padding
		// to Name's four characters.
		RunningApp.waitUntil("the local table holds no Di", () -> RepositorySynchronizerTest.rows(customers).size() == 3
				&& RepositorySynchronizerTest.rows(customers).toString().contains("|Di "));
		String inserted = new String(Files.readAllBytes(new File(CacheFiles.getUniRiaCacheDirectory(), "CS0.log").toPath()), "UTF-8");
		// In the pattern, [^>]* allows other attributes between mode and val in the logged insert.
		assertTrue(inserted, inserted.matches("(?s).*mode=\"I\"[^>]*val=\"0002Di.*"));
	}
}
