package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.TableControl;
import com.torrazo.controls.TableHeaderItem;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.unipaas.gui.low.ViewTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The table of records (jobs 8 and 9), from the start against the stand-in server, on the Products form
 * with a table lower than its first chunk of records (the sample's program Table).
 */
@RunWith(RobolectricTestRunner.class)
public class TableJobTest extends RunningAppJob {
	@Test
	public void theTableShowsAsManyRowsAsFitMovesToATappedRowAndSortsByAHeaderOnTheServer() throws Exception {
		app = RunningApp.start("Table");
		TableControl table = RunningApp.find(app.window.getForm(), TableControl.class);
		ListView list = table.getListView();
		RunningApp.settle();
		String all = RunningApp.screen(app.window);
		// each row the list shows, the partly shown one too, holds its record
		assertTrue(all, list.getChildCount() >= list.getHeight() / table.rowHeight);
		for (int i = 0; i < list.getChildCount(); i++)
			assertTrue(all, RunningApp.findAll(list.getChildAt(i), TextView.class).get(0).getText().length() > 0);
		assertTrue(all, all.contains("MgTextBox \"Cheddar\""));

		// a tap on a row moves the form to that record (event 2001): the form's name box shows it
		MgTextBox name = RunningApp.find(app.window.getForm(), MgTextBox.class);
		for (String record : new String[] { "Carrot", "Banana" }) {
			View row = RunningApp.findText(list, record);
			while (row.getParent() != list)
				row = (View) row.getParent();
			row.performClick();
			GridForm form = (GridForm) ((FormControl) ((ViewTag) ((ViewGroup) row).getChildAt(0).getTag()).getControlKey().getControl()).getForm();
			int position = (Integer) row.getTag();
			RunningApp.waitUntil("the record stayed", () -> form.getDataView().getCurrRecIdx() == position);
			RunningApp.waitUntil("the form stayed on its record", () -> record.contentEquals(name.getText()));
		}

		// a click on a column's header sorts by it on the server, the header marks the direction;
		// again: the other way, and the table shows the server's order
		TableHeaderItem product = (TableHeaderItem) RunningApp.findText(table, "Product");
		product.performClick();
		RunningApp.waitUntil("no ascending mark", () -> product.getSortOrder() == TableHeaderItem.SortOrder.UP);
		RunningApp.waitUntil("no ascending sort", () -> app.server.received.toString().contains("magicevent=\"268\" fieldid=\"0\" direction=\"0\""));
		RunningApp.settle();
		// a row other than the first is tapped before the next sort
		tapRow(list, "Carrot");
		RunningApp.waitUntil("the form did not move to the tapped record", () -> "Carrot".contentEquals(name.getText()));
		product.performClick();
		RunningApp.waitUntil("no descending mark", () -> product.getSortOrder() == TableHeaderItem.SortOrder.DOWN);
		RunningApp.waitUntil("no descending sort", () -> app.server.received.toString().contains("magicevent=\"268\" fieldid=\"0\" direction=\"1\""));
		RunningApp.waitUntil("not in the server's order", () -> "Spinach".contentEquals(RunningApp.findAll(list.getChildAt(0), TextView.class).get(0).getText()));
		// every row the list shows is drawn again in that order, not only the first
		RunningApp.waitUntil("not all rows in the server's order", () -> Arrays.asList("Spinach", "Cheddar", "Carrot", "Banana").equals(shownRecords(list)));
		// the list, at the end of the sort's records, pages in the next chunk: the app ends that
		// before the test ends (the next test's app opened no form while it was under way)
		RunningApp.settle();
	}

	@Test
	public void draggingTheListUpPagesInTheNextChunkFromTheServer() throws Exception {
		// a drag puts the window in touch mode, as on a device
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		app = RunningApp.start("Paging");
		ListView list = RunningApp.find(app.window.getForm(), TableControl.class).getListView();
		RunningApp.settle();
		assertFalse(app.server.received.toString(), app.server.received.toString().contains("magicevent=\"1016\""));
		long waiting = scheduledThreads();
		// the list is dragged up, from its bottom to its top, until it moves no further
		for (int last = -1, drags = 0; last != list.getLastVisiblePosition() && drags < 8; drags++) {
			last = list.getLastVisiblePosition();
			RunningApp.dragUp(list);
		}
		// at the end of the first chunk the table asked the server for the next (event 1016 after
		// record 8: paging2.xml), whose records follow in the list
		assertTrue(app.server.received.toString(), app.server.received.toString().contains("magicevent=\"1016\""));
		RunningApp.waitUntil("the next chunk's records are not shown", () -> Arrays.asList("Pear", "Leek", "Kale", "Brie").equals(shownRecords(list)));
		// the form's controls stay on the current record
		assertEquals("Apple", RunningApp.find(app.window.getForm(), MgTextBox.class).getText().toString());
		// the list at rest, no thread of its scrolling waits on
		RunningApp.waitUntil("a thread of the list's scrolling stays", () -> scheduledThreads() <= waiting);
	}

	@Test
	public void aSortThatTheServerNarrowsShowsJustItsRecords() throws Exception {
		app = RunningApp.start("Range");
		ListView list = RunningApp.find(app.window.getForm(), TableControl.class).getListView();
		RunningApp.settle();
		assertEquals(Arrays.asList("Apple", "Banana", "Carrot", "Cheddar"), shownRecords(list));
		// the server answers each sort with three of the seven records: ascending with its current
		// record named (range_up.xml), descending without (range_down.xml)
		TableHeaderItem product = (TableHeaderItem) RunningApp.findText(list.getRootView(), "Product");
		product.performClick();
		RunningApp.waitUntil("not the server's three records", () -> Arrays.asList("Banana", "Carrot", "Cheddar").equals(shownRecords(list)));
		RunningApp.settle();
		assertEquals(Arrays.asList("Banana", "Carrot", "Cheddar"), shownRecords(list));
		product.performClick();
		RunningApp.waitUntil("not the server's three records", () -> Arrays.asList("Cheddar", "Carrot", "Banana").equals(shownRecords(list)));
		RunningApp.settle();
		assertEquals(Arrays.asList("Cheddar", "Carrot", "Banana"), shownRecords(list));
	}

	// the threads of the app's own pools that wait for a scheduled task
	private static long scheduledThreads() {
		return Thread.getAllStackTraces().entrySet().stream().filter(thread -> thread.getKey().getName().startsWith("pool-")
				&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue"))).count();
	}

	// a tap on the row of the list that shows the record
	static void tapRow(ListView list, String record) {
		View row = RunningApp.findText(list, record);
		while (row.getParent() != list)
			row = (View) row.getParent();
		row.performClick();
	}

	// the first column of each row the list shows
	static List<String> shownRecords(ListView list) {
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			shown.add(RunningApp.findAll(list.getChildAt(i), TextView.class).get(0).getText().toString());
		return shown;
	}
}
