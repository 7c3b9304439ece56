/*
 * Inflates each layout the controls and windows use, with a themed EmptyWindow. It checks that the
 * root and each named child are instances of the classes the code casts them to. A changed class
 * name or id in the XML therefore fails here and not as a cast error at run time. @Config swaps in
 * a plain Application, so the app's own application class is not started for these checks.
 */
package com.torrazo.controls;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torrazo.core.EmptyWindow;
import com.torrazo.core.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each layout inflates into the classes the code casts it and its children to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutInflationTest {

	private EmptyWindow window;
	private LayoutInflater inflater;

	@Before
	public void setUp() {
		window = Robolectric.buildActivity(EmptyWindow.class).get();
		window.setTheme(R.style.AppTheme);
		// The inflater is bound to the themed window so that theme attributes used in the layouts
		// resolve.
		inflater = LayoutInflater.from(window);
	}

	@Test
	public void controlLayoutsInflateIntoTheirControls() {
		assertTrue(inflater.inflate(R.layout.mgtextbox, null) instanceof MgTextBox);

		View table = inflater.inflate(R.layout.customtable, null);
		assertTrue(table instanceof TableControlUnlimitedItems);
		assertTrue(table.findViewById(R.id.headersection) instanceof TableHeaderLayout);
		assertTrue(table.findViewById(R.id.swipe_refresh_layout) instanceof MgSwipeRefreshLayout);
		assertTrue(table.findViewById(R.id.lstItems) instanceof ListView);

		View tab = inflater.inflate(R.layout.mgtabcontrol, null);
		assertTrue(tab instanceof MgTabControl);
		assertTrue(tab.findViewById(R.id.sliding_tabs) instanceof SlidingTabLayout);
		assertTrue(tab.findViewById(R.id.viewpager) instanceof ViewPager);
	}

	@Test
	public void windowLayoutsInflateIntoTheirViews() {
		// These rows are inflated against a parent of the kind that holds them, with attachToRoot
		// false. Layout params are made for that parent, but the row is not added to it.
		assertTrue(inflater.inflate(R.layout.listitem, new LinearLayout(window), false) instanceof RelativeLayout);
		assertTrue(inflater.inflate(R.layout.drawer_list_item, new ListView(window), false) instanceof TextView);
		assertTrue(inflater.inflate(R.layout.edit_dialog, null).findViewById(R.id.editDialog_editText) instanceof EditText);

		// View.inflate with a null root returns the layout's root view itself, here the drawer.
		View drawer = View.inflate(window, R.layout.navigation_drawer, null);
		assertTrue(drawer instanceof MgNavigationDrawer);
		// The list inside the drawer is looked up by id, so the id has to stay on a ListView.
		assertTrue(drawer.findViewById(R.id.left_drawer) instanceof ListView);
	}
}
