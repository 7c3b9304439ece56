/*
 * Runs the Browser program and drives its MgWebBrowser through Robolectric's WebView shadow. The
 * steps are: the loaded URL, the page's external JavaScript object raising an event, the file
 * chooser through the camera permission and a chooser result, and Back going to the page history.
 * Each step feeds the window's activity callbacks (permission result, activity result, key down)
 * by hand, in the order Android would call them.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;

import com.torrazo.controls.MgWebBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** J14: a browser control loads its URL, its page's external event runs the control's handler,
 * its file chooser's result reaches the page, Back goes back. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobTest extends RunningAppJob {
	@Test
	public void browserLoadsThePageRaisesItsEventChoosesAFileAndGoesBack() throws Exception {
		app = RunningApp.start("Browser");
		final MgWebBrowser browser = RunningApp.find(app.window.getForm(), MgWebBrowser.class);
		RunningApp.waitUntil("the browser loaded no page",
				() -> !"".equals(String.valueOf(shadowOf(browser).getLastLoadedUrl())));
		assertEquals("http://127.0.0.1:18080/sample/page.html", shadowOf(browser).getLastLoadedUrl());

		// the page's script calls external.MGExternalEvent("hello"): the handler opens its mailto:
		Object external = shadowOf(browser).getJavascriptInterface("external");
		// The method is public, but the object's class may not be. setAccessible lets the
		// reflective call through either way.
		Method raise = external.getClass().getMethod("MGExternalEvent", String.class);
		raise.setAccessible(true);
		raise.invoke(external, "hello");
		// The handler's mailto: is launched as an ACTION_SEND intent, and the wait returns the
		// first one started by the window.
		Intent mail = RunningApp.waitForAction(app.window, Intent.ACTION_SEND);
		assertEquals("page@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// the page's file input: a camera is there, the camera may be used, the chooser gives a file
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "Camera";
		shadowOf(app.window.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		List<Uri[]> chosen = new ArrayList<Uri[]>();
		// chosen::add serves as the chooser callback and collects the Uris delivered to the page.
		// The params ask for one image file.
		shadowOf(browser).getWebChromeClient().onShowFileChooser(browser, chosen::add, new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[] { "image/*" }; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return null; }
		});
		// With a camera present, the chooser first asks for permission, under request code 202.
		assertEquals(202, shadowOf(app.window).getLastRequestedPermission().requestCode);
		// Granting under the same code lets the client go on and start the chooser.
		app.window.onRequestPermissionsResult(202, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_GRANTED });
		ShadowActivity.IntentForResult chooser = shadowOf(app.window).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// The result goes back for the chooser's own intent. Its data Uri arrives as the first
		// element of the page's callback array.
		shadowOf(app.window).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:/sdcard/photo.jpg")));
		assertEquals("file:/sdcard/photo.jpg", chosen.get(0)[0].toString());

		// The shadow is told the page has history, so Back goes back in the browser instead of
		// closing the window. That is one goBack call.
		shadowOf(browser).setCanGoBack(true);
		app.window.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(browser).getGoBackInvocations());
	}
}
