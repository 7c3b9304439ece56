package com.torrazo.richclient.events;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.Sample;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.gui.GuiEnums.KeyModifier;
import com.torrazo.unipaas.gui.KeyboardItem;

@RunWith(RobolectricTestRunner.class)
public class KeyMapTest {

	@Test
	public void theKeyMapTurnsAKeyIntoAnAllowedAction() throws Exception {
		Task task = Sample.open().getFirstTask();
		ClientContext.getInstance().getKeyMap().loadDefaults();
		ActionHandler handler = (ActionHandler) ClientContext.getInstance().getEventsManager();

		assertEquals(63, handler.resolveKeyAction(task, new KeyboardItem(9, KeyModifier.MODIFIER_NONE), false));
		// escape on a form that has no table
		assertEquals(14, handler.resolveKeyAction(task, new KeyboardItem(27, KeyModifier.MODIFIER_NONE), false));
		// insert, which no item maps
		assertEquals(2011, handler.resolveKeyAction(task, new KeyboardItem(45, KeyModifier.MODIFIER_NONE), false));

		task.getActionManager().enable(63, false);
		assertEquals(0, handler.resolveKeyAction(task, new KeyboardItem(9, KeyModifier.MODIFIER_NONE), false));
	}
}
