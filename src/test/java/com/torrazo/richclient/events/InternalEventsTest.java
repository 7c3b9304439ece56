package com.torrazo.richclient.events;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.Sample;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.runtime.Task;

@RunWith(RobolectricTestRunner.class)
public class InternalEventsTest {

	private static String current(Task task) {
		return ((DataView) task.getDataView()).getCurrRec().getValue(0).trim();
	}

	@Test
	public void theNavigationActionsChangeTheRecord() throws Exception {
		Task task = Sample.open("", "include_last=\"0\"", "include_last=\"1\"").getFirstTask();
		ActionHandler handler = (ActionHandler) ClientContext.getInstance().getEventsManager();

		handler.handleInternalEvent(task, 65); // next record
		assertEquals("Banana", current(task));
		handler.handleInternalEvent(task, 73); // last
		assertEquals("Spinach", current(task));
		handler.handleInternalEvent(task, 64); // previous
		assertEquals("Cheddar", current(task));
		handler.handleInternalEvent(task, 72); // first
		assertEquals("Apple", current(task));
		handler.handleInternalEvent(task, 64); // before the first: stays
		assertEquals("Apple", current(task));

		task.getActionManager().enable(65, false);
		handler.handleInternalEvent(task, 65);
		assertEquals("Apple", current(task));
	}

}
