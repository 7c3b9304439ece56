package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;

import com.torrazo.controls.MgLabel;
import com.torrazo.controls.MgLinkLabel;
import com.torrazo.controls.MgTabControl;
import com.torrazo.controls.MgTextBox;
import com.torrazo.controls.TabPage;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.unipaas.gui.low.ControlDataStore;
import com.torrazo.unipaas.gui.low.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The program Pages of the sample (stubs/sample/pages.xml): a tab control whose pages hold a label
 * and a text box, a link label that raises event 430, and the server's key map (Enter: next field).
 * A tap on a tab shows its page, which fills the pager; a tap at its box's place takes the typed
 * keys into the record; Tab and Enter move the runtime's focus and the Android focus with it; the
 * link's tap raises its event once, whose handler the server answers; after it, in touch mode too,
 * the form stays bound to its window, so Back closes Pages.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesJobTest extends RunningAppJob {
	private static Object model(View view) {
		return ControlDataStore.getInstance().findInfo(view).getModel();
	}

	@Test
	public void pagesLinkAndKeysReachTheRuntime() throws Exception {
		app = RunningApp.start("Pages");
		Record rec = (Record) MGDataManager.getInstance().getTaskById("30").getDataView().getCurrentRow();
		List<MgTextBox> boxes = RunningApp.findAll(app.window.getForm(), MgTextBox.class);

		// the pages with controls are the pager's pages; a tap on the tab Notes shows its page
		MgTabControl tabs = RunningApp.find(app.window.getForm(), MgTabControl.class);
		assertEquals(2, tabs.getViewPager().getAdapter().getCount());
		RunningApp.tap(RunningApp.findText(tabs.getSlidingTabLayout(), "Notes"));
		assertEquals(1, tabs.getViewPager().getCurrentItem());
		// the pager scrolls to the page as the window draws its frames, which Robolectric does not
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		tabs.getViewPager().computeScroll();
		// the page fills the pager under the tab strip; a tap at its box's place focuses the box,
		// and the keys typed next reach the record
		TabPage page = tabs.getTabPages().get(1);
		assertTrue(page.getHeight() > 0);
		assertEquals(tabs.getViewPager().getWidth() + "x" + tabs.getViewPager().getHeight(), page.getWidth() + "x" + page.getHeight());
		assertEquals("Notes:", RunningApp.find(page, MgLabel.class).getText().toString());
		MgTextBox notes = RunningApp.find(page, MgTextBox.class);
		RunningApp.tapAt(app.window, notes);
		assertSame(notes, app.window.getWindow().getCurrentFocus());
		for (KeyEvent key : RunningApp.keys(", sour"))
			app.window.dispatchKeyEvent(key);
		RunningApp.tap(boxes.get(0));
		assertEquals("Fresh, sour", rec.getValue(4).trim());

		// Tab (the key map's default) and Enter (13 -> 63, next field, by the server's key map) move
		// the runtime's focus and the Android focus to the next box
		boxes.get(0).onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
		RunningApp.settle();
		assertSame(model(boxes.get(1)), ClientContext.getInstance().getFocusedControl());
		assertSame(boxes.get(1), app.window.getWindow().getCurrentFocus());
		// Robolectric's Activity.getCurrentFocus answers what the test set, not the window's focus
		Shadows.shadowOf(app.window).setCurrentFocus(app.window.getWindow().getCurrentFocus());
		app.window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		app.window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		RunningApp.settle();
		assertSame(model(boxes.get(2)), ClientContext.getInstance().getFocusedControl());
		assertSame(boxes.get(2), app.window.getWindow().getCurrentFocus());
		// a box entered again takes the Android focus too, and the keys typed next go to it
		RunningApp.tap(boxes.get(0));
		boxes.get(0).onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
		RunningApp.settle();
		assertSame(model(boxes.get(1)), ClientContext.getInstance().getFocusedControl());
		assertSame(boxes.get(1), app.window.getWindow().getCurrentFocus());
		app.window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
		assertEquals("Parisx", boxes.get(1).getText().toString());

		// a tap on the link label raises its event 430 once: its handler's server operation goes out
		// with the changed record, and the server's answer shows
		int sent = app.server.received.size();
		MgLinkLabel link = RunningApp.find(app.window.getForm(), MgLinkLabel.class);
		RunningApp.touch(link);
		// the link label was not focused before the tap: the form keeps its key for its press
		assertTrue(ViewUtils.hasTagValue(app.window.getForm(), ControlDataStore.getInstance().findInfo(link)));
		AlertDialog box = (AlertDialog) RunningApp.waitForDialog();
		assertEquals("Kiwi comes from the supplier Orchard.", RunningApp.messageOf(box));
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		RunningApp.settle();
		assertEquals(sent + 1, app.server.received.size());
		String request = app.server.received.get(sent);
		assertTrue(request, request.contains("<command type=\"execoper\" taskid=\"30\""));
		assertTrue(request, request.contains("0002K1000BFresh, sour"));
	}

	@Test
	public void backClosesPagesAfterALinkTapInTouchMode() throws Exception {
		// in touch mode the link label takes no focus from a tap; the form stays bound to its window
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		app = RunningApp.start("Pages");
		Object window = ControlDataStore.getInstance().findInfo(app.window.getForm()).getWindow();
		RunningApp.touch(RunningApp.find(app.window.getForm(), MgLinkLabel.class));
		((AlertDialog) RunningApp.waitForDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		RunningApp.settle();
		assertSame(window, ControlDataStore.getInstance().findInfo(app.window.getForm()).getWindow());
		// Back, raised for the form's window, closes Pages
		app.window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		RunningApp.waitUntil("Pages was not closed", app.window::isFinishing);
	}
}
