/*
 * Resolves key presses to action codes with ActionHandler.resolveKeyAction, using the key map a
 * context starts with. It then parses a server key map into the same shared KeyMap. A key whose
 * action is disabled resolves to 0. After parsing, findItems looks items up by key code and
 * modifier.
 */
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
		// the defaults are there without a key map of the server: a context starts with them
		Task task = Sample.open().getTaskById("1");
		ActionHandler handler = (ActionHandler) ClientContext.getInstance().getEventsManager();

		assertEquals(63, handler.resolveKeyAction(task, new KeyboardItem(9, KeyModifier.MODIFIER_NONE), false));
		// escape on a form that has no table
		assertEquals(14, handler.resolveKeyAction(task, new KeyboardItem(27, KeyModifier.MODIFIER_NONE), false));
		// insert, which no item maps
		assertEquals(2011, handler.resolveKeyAction(task, new KeyboardItem(45, KeyModifier.MODIFIER_NONE), false));

		// Disabling action 63 makes key 9 resolve to 0, so only allowed actions are returned.
		task.getActionManager().enable(63, false);
		assertEquals(0, handler.resolveKeyAction(task, new KeyboardItem(9, KeyModifier.MODIFIER_NONE), false));

		// a server's key map adds each of its items, under its modifier (the modifier's letter, S for shift)
		ClientContext.getInstance().getKeyMap().parseKeyMap(("<kbdmap><kbditm actionid=\"420\" keycode=\"13\" states=\"0\"/>"
				+ "<kbditm actionid=\"21\" keycode=\"113\" modifier=\"S\" states=\"0\"/></kbdmap>").getBytes());
		assertEquals(1, ClientContext.getInstance().getKeyMap().findItems(13, KeyModifier.MODIFIER_NONE).size());
		assertEquals(1, ClientContext.getInstance().getKeyMap().findItems(113, KeyModifier.MODIFIER_SHIFT).size());
	}
}
