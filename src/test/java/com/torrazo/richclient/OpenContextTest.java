/*
 * One test opens the sample reply through Sample.open and checks the MGData it returns: its tasks,
 * how they are registered with MGDataManager and ClientContext, the Products form's controls and
 * the data view's current record. The counts hold for the reply as Sample edits it, with the
 * table, its columns and the tab control cut out.
 */
package com.torrazo.richclient;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;

@RunWith(RobolectricTestRunner.class)
public class OpenContextTest {

	@Test
	public void readsTasksFormAndDataView() throws Exception {
		MGData data = Sample.open();
		// the main program (mainprg="1") and under it the program Products
		assertEquals(2, data.getTaskCount());
		// Sample passes index 0 to openContext, which is where the manager keeps this data.
		assertSame(data, MGDataManager.getInstance().getData(0));
		Task main = data.getFirstTask();
		assertTrue(main.isMainProg());
		assertSame(main, ClientContext.getInstance().getMainTask());
		// The task is looked up by its id, the string "1", and it is already started under the
		// main program.
		Task task = data.getTaskById("1");
		assertTrue(task.isStarted());
		assertSame(main, task.getParentTask());

		GridForm form = (GridForm) task.getForm();
		assertEquals("Products", form.getFormName());
		assertEquals(6, form.getControlCount());
		assertEquals("txtName", form.getCtrl(0).getName());

		DataView dv = (DataView) task.getDataView();
		// Five rows with record 1 current; the values are trimmed before the comparison, so
		// padding around the text doesn't count.
		assertEquals(5, dv.getRowCount());
		assertEquals(1, dv.getCurrRecId());
		assertEquals("Apple", dv.getCurrRec().getValue(0).trim());
		assertEquals("Crisp red apples", dv.getCurrRec().getValue(4).trim());
	}
}
