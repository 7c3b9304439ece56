/*
 * Starts the sample program Image, waits until its picture box holds a bitmap, then clicks the
 * button that opens a second window with the same image and checks that window's picture the same
 * way. Across both windows the server must get the file's cache request exactly once and only one
 * request naming the file's server path, so the second picture is served on the client side.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;

import com.torrazo.controls.MgButton;
import com.torrazo.controls.MgPictureBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * J20: an image control whose file is on the server (the program Image of the sample,
 * stubs/sample/image.xml) shows that file's picture; a second window with the same image takes it
 * from the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageJobTest extends RunningAppJob {
	/**
	 * The exact request the client sends for the file. The test counts equal entries in the
	 * server's received list, so any difference in path or timestamp text makes the count zero.
	 */
	private static final String FILE_REQUEST = "CACHE=/images/banner.png|01/12/2026 10:00:00";

	@Test
	public void theImageControlShowsTheServersFileAndTheSecondTimeTheCachedOne() throws Exception {
		app = RunningApp.start("Image");
		assertShowsTheFile(RunningApp.find(app.window.getForm(), MgPictureBox.class));
		assertEquals(1, Collections.frequency(app.server.received, FILE_REQUEST));

		// the window Logo shows the same file: neither its client path nor the file is asked again
		RunningApp.find(app.window.getForm(), MgButton.class).performClick();
		EmptyWindow logo = app.nextWindow();
		assertShowsTheFile(RunningApp.find(logo.getForm(), MgPictureBox.class));
		assertEquals(1, Collections.frequency(app.server.received, FILE_REQUEST));
		// The whole received list is the failure message, so a failing count prints every request
		// the server saw.
		assertEquals(app.server.received.toString(), 1,
				app.server.received.stream().filter(data -> data.contains("serverPath=\"/images/banner.png\"")).count());
	}

	/**
	 * Polls for any drawable, then casts it to BitmapDrawable; a drawable of another type fails
	 * with a ClassCastException rather than the assertion.
	 */
	private static void assertShowsTheFile(MgPictureBox image) throws InterruptedException {
		RunningApp.waitUntil("the image control shows no picture", () -> image.getDrawable() != null);
		assertTrue(String.valueOf(image.getDrawable()), ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
	}
}
