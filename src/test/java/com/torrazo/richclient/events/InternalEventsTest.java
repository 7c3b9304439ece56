/*
 * Drives the client's action handler against the sample program that Sample.open loads, then
 * checks state on task "1". Navigation events move its current record, and a disabled action
 * leaves the record where it is. A button click routed through the bridge runs its handler's
 * assignment once processEvents has run. Focus changes switch the task between control level 'C'
 * and record level 'R'. The last test needs no sample and compares two public events by their
 * names alone.
 */
package com.torrazo.richclient.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.Sample;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.Bridge;
import com.torrazo.unipaas.management.gui.GuiForm;

@RunWith(RobolectricTestRunner.class)
public class InternalEventsTest {

	/**
	 * The value at index 0 of the current record, trimmed so the name comparisons ignore any
	 * trailing spaces the stored value carries.
	 */
	private static String current(Task task) {
		return ((DataView) task.getDataView()).getCurrRec().getValue(0).trim();
	}

	/**
	 * Looks up a control by name among the form's controls; the casts hold only while the task's
	 * form is a GuiForm and the named control a FormControl.
	 */
	private static FormControl control(Task task, String name) {
		return (FormControl) ((GuiForm) task.getForm()).getControls().getByName(name);
	}

	@Test
	public void theNavigationActionsChangeTheRecord() throws Exception {
		// The asserts below rely on the sample's record order: Apple first, then Banana, with
		// Cheddar just before the last record, Spinach.
		Task task = Sample.open("", "include_last=\"0\"", "include_last=\"1\"").getTaskById("1");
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

		// With action 65 disabled in the task's action manager, the same internal event no longer
		// moves the record, so Apple stays instead of becoming Banana.
		task.getActionManager().enable(65, false);
		handler.handleInternalEvent(task, 65);
		assertEquals("Apple", current(task));
	}

	@Test
	public void aButtonClickRunsTheOperationsOfItsHandler() throws Exception {
		// expression 1: trim(Name) & "!"; the handler of the button's event (420) assigns it to Notes
		Task task = Sample.open("<exptable><exp id=\"1\" val=\"BQAAQAEAASEU\"/></exptable>"
				+ "<handler id=\"7\" handledby=\"C\" propagate=\"N\" object=\"1.btnCheck\">"
				+ "<event eventtype=\"I\" internalevent=\"420\"/><oper type=\"8\" fld=\"0,4\" exp=\"1\"></oper></handler>")
				.getTaskById("1");
		ActionHandler handler = (ActionHandler) ClientContext.getInstance().getEventsManager();

		// processEvents is called before the field is read, so the handler's assignment has
		// already run when the assertion checks it.
		Bridge.onButtonClick(0, control(task, "btnCheck"), 0, false);
		handler.processEvents();
		// Field 4 is the target of the oper's fld list; the current record's name Apple plus "!"
		// gives "Apple!".
		assertEquals("Apple!", ((DataView) task.getDataView()).getCurrRec().getValue(4).trim());
	}

	@Test
	public void focusEntersAndLeavesControlsThroughTheirPrefixAndSuffix() throws Exception {
		Task task = Sample.open().getTaskById("1");
		ActionHandler handler = (ActionHandler) ClientContext.getInstance().getEventsManager();
		FormControl name = control(task, "txtName");
		FormControl category = control(task, "cboCategory");

		// Focus on txtName first puts the task at control level 'C', which the later suffix events
		// leave.
		handler.dispatchFocus(task, name);
		assertEquals(name, task.getFocusedControl());
		assertEquals('C', task.getLevel());

		// After this event the task is back at record level and remembers txtName as the last
		// parked control.
		handler.handleInternalEventWithControl(name, 1006);
		assertEquals('R', task.getLevel());
		assertEquals(name, task.getLastParkedControl());

		handler.dispatchFocus(task, category);
		assertEquals(category, task.getFocusedControl());
		assertEquals('C', task.getLevel());

		// the record suffix leaves the control level with the record; the next record's prefix enters its record level
		handler.handleInternalEvent(task, 65);
		assertEquals("Banana", current(task));
		assertEquals('R', task.getLevel());
	}

	/** two public events match when their public names are equal */
	@Test
	public void publicEventsMatchByTheirPublicNames() {
		// Both events have kind 'P', so only publicName separates them: the same name matches,
		// while "Refresh" against "Reload" does not.
		Event handled = new Event('P');
		handled.publicName = "Refresh";
		Event raised = new Event('P');
		raised.publicName = "Refresh";
		assertTrue(handled.matches(raised));
		raised.publicName = "Reload";
		assertFalse(handled.matches(raised));
	}
}
