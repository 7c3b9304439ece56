/*
 * One test starts the Tree sample program, clicks the Fruit node's TextView twice and reads the
 * window's text dump from RunningApp.screen to see where the nodes appear. Between the clicks it
 * waits for Banana to show and for Apple to disappear, because the children arrive with the
 * server's answer and not at once.
 */
package com.torrazo.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: expand or collapse a tree. The sample's program Tree shows a tree control with the nodes
 * of its first reply; a click on a node asks the server for its children (the expand command,
 * answered by the sample's expand reply), which show under it; a second click hides them.
 */
@RunWith(RobolectricTestRunner.class)
public class TreeJobTest extends RunningAppJob {
	@Test
	public void expandingANodeShowsTheChildrenTheServerSentAndCollapsingHidesThem() throws Exception {
		app = RunningApp.start("Tree");
		View form = app.window.getForm();
		TextView fruit = RunningApp.findText(form, "Fruit");
		assertNotNull(RunningApp.screen(app.window), fruit);
		assertNotNull(RunningApp.findText(form, "Vegetable"));
		// Apple is absent before the first click, so the children don't come with the first reply.
		assertNull(RunningApp.findText(form, "Apple"));

		fruit.performClick();
		RunningApp.waitUntil("the children of Fruit did not show", () -> RunningApp.findText(form, "Banana") != null);
		String all = RunningApp.screen(app.window);
		System.out.println(all);
		// the server's nodes show under Fruit, before the next top node
		assertTrue(all, all.indexOf("\"Fruit\"") < all.indexOf("\"Apple\"")
				&& all.indexOf("\"Apple\"") < all.indexOf("\"Banana\"")
				&& all.indexOf("\"Banana\"") < all.indexOf("\"Vegetable\""));

		fruit.performClick();
		RunningApp.waitUntil("the children of Fruit were not hidden", () -> RunningApp.findText(form, "Apple") == null);
		// Vegetable is still there, so collapsing hides only the children of Fruit.
		assertNotNull(RunningApp.findText(form, "Vegetable"));
	}
}
