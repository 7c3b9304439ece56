/*
 * Runs the range, locate and sort tasks a server adds to a task directly on a DcDataView, then
 * reads their effect from the view's DataModel and sort renderer. Each test builds its command
 * with CommandFactory, executes it through run, and checks the result. fits walks the records of
 * the loaded data view through a locator and turns each one into one character, so the string's
 * order is the record order. Each reset task is checked to undo what the matching add task set up.
 */
package com.torrazo.richclient.datacache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.DataViewXmlTest;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.command2.AddRangeCommand;
import com.torrazo.richclient.data.dataview.DataViewCommandType;
import com.torrazo.richclient.data.locate.DataModel;
import com.torrazo.richclient.dataview.command.AddUserLocateTask;
import com.torrazo.richclient.dataview.command.AddUserRangeTask;
import com.torrazo.richclient.dataview.command.AddUserSortTask;
import com.torrazo.richclient.dataview.command.DataViewCommandBase;
import com.torrazo.richclient.dataview.command.ResetUserLocateTask;
import com.torrazo.richclient.dataview.command.ResetUserRangeTask;
import com.torrazo.richclient.dataview.command.ResetUserSortTask;
import com.torrazo.richclient.engine.dataview.locate.locators.RecordLocator;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.sort.SortEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** ranges, locates and sorts the server adds to a task, run on the records of its data view */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserRangeLocateSortTest {
	/**
	 * The loaded records that fits walks; view is the task context's DcDataView that every task
	 * below executes on.
	 */
	private DataView records;
	private DcDataView view;

	@Before
	public void setUp() {
		records = DataViewXmlTest.load(DataViewXmlTest.TASK);
		Task task = records.getTask();
		view = task.getTaskContext().getDcView();
		// The view is bound to the loaded task once here, before any test runs a task on it.
		view.setTask(task);
	}

	/** runs a data view task as DcDataView.execute does (the local data manager needs the app) */
	private void run(DataViewCommandBase task) {
		// The data view must be set before execute, because the task works on the view it is
		// given.
		task.setDataView(view);
		task.execute();
	}

	/** the range of an addrange command, as the server's attributes give it */
	private static Task.LocateRange range(String... attrs) {
		AddRangeCommand command = new AddRangeCommand();
		// attrs are read as name, value pairs, so an odd count makes attrs[i + 1] run past the end
		// and throw.
		for (int i = 0; i < attrs.length; i += 2)
			command.setAttribute(attrs[i], attrs[i + 1]);
		return command.getRange();
	}

	/** "+" for each record of the chunk the locator accepts, "-" for each it refuses */
	private String fits(RecordLocator locator) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < records.getSize(); i++)
			result.append(locator.evaluate(records.getRecord(i)).isSuccess() ? '+' : '-');
		return result.toString();
	}

	@Test
	public void rangesLimitTheRecordsUntilReset() {
		DataModel model = view.getRangeState();
		// With no range added yet, both records of the chunk pass the filter.
		assertEquals("++", fits(model.getRecordFilter()));
		run(new AddUserRangeTask(CommandFactory.createRangeCommand("2", range("fieldindex", "1", "min", "B", "max", "Q"))));
		assertEquals("-+", fits(model.getRecordFilter()));
		run(new ResetUserRangeTask(new ControlCommand(DataViewCommandType.RESET_USER_RANGE)));
		assertEquals("++", fits(model.getRecordFilter()));
		// a bound the server leaves out does not limit; a given one includes its value
		run(new AddUserRangeTask(CommandFactory.createRangeCommand("2", range("fieldindex", "1", "max", "Apple"))));
		assertEquals("+-", fits(model.getRecordFilter()));
	}

	@Test
	public void locatesPositionOnRecordsButDoNotFilterThem() {
		DataModel model = view.getRangeState();
		// The locate starts at "B" on field 2. Unlike a range, it should leave the record filter
		// untouched.
		run(new AddUserLocateTask(CommandFactory.createLocateCommand("2", range("fieldindex", "2", "min", "B"))));
		assertTrue(model.isLocateSupported());
		assertEquals("-+", fits(model.getClientLocator()));
		// the server has applied the locate to what it sent: only ranges check its records
		assertEquals("++", fits(model.getServerLocator()));
		assertEquals("++", fits(model.getRecordFilter()));
		run(new ResetUserLocateTask(new ControlCommand(DataViewCommandType.RESET_USER_LOCATE)));
		// After the reset the model no longer reports a locate.
		assertFalse(model.isLocateSupported());
	}

	@Test
	public void userSortsAddUpAndAreDroppedOnReset() {
		// Entries keep the order they are added in, so entry 0 is this field 1 descending sort and
		// not the later field 0 sort.
		run(new AddUserSortTask(CommandFactory.createRunCommand("2", new SortEntry(1, false))));
		run(new AddUserSortTask(CommandFactory.createRunCommand("2", new SortEntry(0, true))));
		assertEquals(2, view.getRenderer().getCount());
		assertEquals(1, view.getRenderer().getEntry(0).getFieldIndex());
		assertFalse(view.getRenderer().getEntry(0).isAscending());
		DataModel model = view.getRangeState();
		// applySort reports a change only the first time it gets this renderer. Applying the same
		// renderer again returns false.
		assertTrue(model.applySort(view.getRenderer()));
		assertFalse(model.applySort(view.getRenderer()));
		run(new ResetUserSortTask(new ControlCommand(DataViewCommandType.RESET_USER_SORT)));
		// The reset removes the renderer entirely instead of leaving it empty.
		assertNull(view.getRenderer());
	}
}
