/*
 * Runs a form styled with a navigation drawer. It checks that the drawer wraps the form and lists
 * the form's menu entry exactly once. It picks the entry, closes the drawer and expects the
 * Details window to open. The order matters, because the picked entry runs only when the drawer
 * has closed.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.core.view.GravityCompat;

import com.torrazo.controls.MgNavigationDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A form whose style asks for a navigation drawer (NavigationDrawer=Y) shows its menu there; the
 * entry picked runs once the drawer has closed.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobTest extends RunningAppJob {
	@Test
	public void theDrawerShowsTheFormsMenuAndRunsIt() throws Exception {
		app = RunningApp.start("Drawer");
		MgNavigationDrawer drawer = app.window.getNavigationDrawer();
		assertNotNull("the window has no drawer", drawer);
		// The drawer is the direct parent of the form's container, so it wraps the form instead of
		// sitting beside it.
		assertSame(drawer, app.window.getForm().getContainerView().getParent());

		// false skips the animation.
		drawer.openDrawer(GravityCompat.START, false);
		ListView list = drawer.findViewById(R.id.left_drawer);
		RunningApp.waitUntil("the drawer shows no Details", () -> RunningApp.findText(list, "Details") != null);
		// the menu's creation and the window's menu both put it in the drawer: its entry shows once
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(RunningApp.findText(list, "Details"), 0, 0);
		// the picked entry runs when the drawer has closed (its animation's end)
		drawer.closeDrawer(GravityCompat.START, false);

		// The window opened by the entry is taken after the drawer closes, when the deferred
		// action has run.
		EmptyWindow details = app.nextWindow();
		String shown = RunningApp.screen(details);
		assertTrue(shown, shown.contains("window: Product details"));
	}
}
