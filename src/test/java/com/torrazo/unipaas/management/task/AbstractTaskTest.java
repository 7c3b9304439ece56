/*
 * Checks how Task.load reads a task element from the shared XML parser: its attributes, its
 * properties, its sub tasks and where the parser stops. setUp resets MGDataManager, registers a
 * fresh MGData at index 0 and makes the manager ClientManager's data source, which a sub task
 * needs in order to find its toolkit parent. load then points ClientContext's parser at the text
 * and reads from position 0.
 */
package com.torrazo.unipaas.management.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.data.PackedDecimalTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AbstractTaskTest {
	private MGData data;

	@Before
	public void setUp() {
		PackedDecimalTest.useServerSettings();
		MGDataManager.reset();
		data = new MGData(0, null, false);
		MGDataManager.getInstance().insertData(data, 0, true);
		ClientManager.setDataSource(MGDataManager.getInstance());
	}

	private static Task load(MGData data, String xml) {
		// The parser is shared through ClientContext, so its text and position must be set before
		// task.load, which reads from wherever the parser stands.
		ClientContext.getParser().setXml(xml);
		ClientContext.getParser().setPosition(0);
		Task task = new Task();
		task.load(data, null);
		return task;
	}

	@Test
	public void taskIsReadFromItsXml() {
		// ctl_idx 2,15 is split at the comma into component index 2 and ISN 15; the nested task 8
		// names 7 as its toolkit parent.
		Task task = load(data, "<task taskid=\"7\" ctl_idx=\"2,15\" mainprg=\"1\" interactive=\"0\" OpenWin=\"1\" isPrg=\"1\""
				+ " nullArithmetic=\"U\" systemContextMenu=\"0\"><prop id=\"311\" val=\"Orders\"/>"
				+ "<task taskid=\"8\" ctl_idx=\"2,16\" interactive=\"1\" toolkit_parent_task=\"7\"></task></task><next>");

		assertEquals("7", task.getTaskId());
		assertEquals(2, task.getCtlIdx());
		assertEquals(15, task.getTaskIsn());
		assertTrue(task.isMainFlag());
		assertFalse(task.isInteractive());
		assertEquals('U', task.getNullArithmetic());
		assertFalse(task.isChildTask());
		assertEquals("Orders", task.getProp(311).getValue());

		// the sub task is read in turn and finds its toolkit parent through the data source
		assertEquals(1, task.getChildCount());
		AbstractTask sub = (AbstractTask) task.getTaskInfoAt(0);
		assertEquals("8", sub.getTaskId());
		assertEquals(16, sub.getTaskIsn());
		assertTrue(sub.isChildTask());
		assertTrue(sub.isInteractive());
		// The outer task can be found by its id 7 through the manager, the lookup the sub task
		// relies on.
		assertSame(task, MGDataManager.getInstance().getTask("7"));
		// reading stops after the closing tag
		assertEquals("next", ClientContext.getParser().getTagName());
	}

	@Test
	public void emptyTaskElementAndMalformedValues() {
		// ctl_idx 5 has no comma, and the element closes itself, so there is no sub task to read.
		Task task = load(data, "<task taskid=\"9\" ctl_idx=\"5\" toolkit_parent_task=\"0\"/><next>");
		assertEquals("9", task.getTaskId());
		// without a comma the component index and ISN stay unset
		assertEquals(0, task.getCtlIdx());
		assertEquals(0, task.getTaskIsn());
		// a parent of 0 marks a child task without a parent
		assertTrue(task.isChildTask());
		assertEquals("next", ClientContext.getParser().getTagName());
	}
}
