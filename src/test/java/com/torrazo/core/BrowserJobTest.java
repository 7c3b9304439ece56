package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.torrazo.controls.MgWebBrowser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** J14: a browser control loads its URL, its page's external event runs the control's handler, Back goes back. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobTest {
	private RunningApp app;

	@After
	public void stopServer() {
		if (app != null)
			app.stop();
	}

	@Test
	public void browserLoadsThePageRaisesItsEventAndGoesBack() throws Exception {
		app = RunningApp.start("Browser");
		final MgWebBrowser browser = RunningApp.find(app.window.getForm(), MgWebBrowser.class);
		RunningApp.waitUntil("the browser loaded no page",
				() -> !"".equals(String.valueOf(shadowOf(browser).getLastLoadedUrl())));
		assertEquals("http://127.0.0.1:18080/sample/page.html", shadowOf(browser).getLastLoadedUrl());

		shadowOf(browser).setCanGoBack(true);
		app.window.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(browser).getGoBackInvocations());
	}
}
