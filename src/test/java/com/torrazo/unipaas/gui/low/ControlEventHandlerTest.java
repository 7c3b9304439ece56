package com.torrazo.unipaas.gui.low;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.CheckBox;

import com.torrazo.richclient.control.Control;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.ControlEventHandler2.EventType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Events raised by views reach the runtime through the Log facade with the model and line that
 * the view was bound to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControlEventHandlerTest {

	private final List<Object[]> raised = new ArrayList<Object[]>();
	private Control model;
	private CheckBox box;

	@Before
	public void setUp() {
		// Only the source, data and line are kept; the control and valueChanged arguments are
		// ignored.
		Log.dataEventCallback = (ctrl, source, data, valueChanged, line) ->
				raised.add(new Object[] { source, data, line });
		model = new Control() { };
		model.setCtrlType(GuiEnums.ControlType.CTRL_TYPE_CHECKBOX);
		box = new CheckBox(RuntimeEnvironment.getApplication());
		box.setTag(new ViewTag());
		ControlDataStore.getInstance().register(model, 2, box);
	}

	@After
	public void tearDown() {
		Log.dataEventCallback = null;
	}

	@Test
	public void checkStateOfABoundViewIsSentAsSelectionOfItsLine() {
		box.setChecked(true);
		GeneralEventHandler.getInstance().handleEvent(EventType.CHECK_STATE_CHANGED, box, null);

		assertEquals(1, raised.size());
		assertSame(model, raised.get(0)[0]);
		// The checked state arrives as an array holding the text 1, and the line as 2.
		assertArrayEquals(new Object[] { "1" }, (Object[]) raised.get(0)[1]);
		assertEquals(2, raised.get(0)[2]);
	}

	@Test
	public void eventsOfUnboundViewsAreDropped() {
		CheckBox unbound = new CheckBox(RuntimeEnvironment.getApplication());
		// The unbound view is tried first with no tag and then with an empty ViewTag, and neither
		// raises an event.
		ControlEventHandler.getInstance().handleEvent(EventType.CLICK, unbound, null);
		unbound.setTag(new ViewTag());
		ControlEventHandler.getInstance().handleEvent(EventType.CLICK, unbound, null);
		assertTrue(raised.isEmpty());
	}

	@Test
	public void disposedViewIsUnboundFromItsModel() {
		assertSame(box, ControlDataStore.getInstance().getValue(model, 2));
		// Disposal clears the view's tag and drops the model's line-2 entry. So a later click
		// finds no binding and records nothing.
		ControlEventHandler.getInstance().handleEvent(EventType.DISPOSED, box, null);

		assertNull(box.getTag());
		assertNull(ControlDataStore.getInstance().getValue(model, 2));
		ControlEventHandler.getInstance().handleEvent(EventType.CLICK, box, null);
		assertTrue(raised.isEmpty());
	}
}
