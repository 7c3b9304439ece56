/*
 * Drives the Photo program through one button click that starts the camera and then the gallery,
 * and plays both outside apps by writing 400x300 JPEGs and answering through onActivityResult. The
 * storage read permission is granted before the click. Once the handler has run, the record's
 * first two fields hold the paths of the saved files. Each file is read back and must be 120x80.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.torrazo.controls.MgButton;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * J16: a handler's expression takes a photo, then picks a gallery image; each comes back as the
 * camera and the gallery would give it (400x300) and is saved scaled to 120x80.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobTest extends RunningAppJob {
	@Test
	public void thePhotoAndThePickedImageAreSavedScaled() throws Exception {
		app = RunningApp.start("Photo");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		RunningApp.find(app.window.getForm(), MgButton.class).performClick();

		// the camera writes its photo where the app asked
		Intent camera = RunningApp.waitForAction(app.window, MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT is the place the app gave the camera, and the 400x300 JPEG written there is
		// the photo the handler receives.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
		// The camera's answer carries no Intent, because the photo already lies at the output
		// path. Request code 0 goes with the camera's answer and 1 with the gallery's.
		app.window.onActivityResult(0, Activity.RESULT_OK, null);

		// the gallery gives a file of its own
		RunningApp.waitForAction(app.window, Intent.ACTION_PICK);
		// createTempFile puts a random part between "gallery" and ".jpg", so this file's own path
		// never ends in "gallery.jpg". A matching path in field 1 is therefore a file that the app
		// wrote.
		File picked = File.createTempFile("gallery", ".jpg");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", picked);
		app.window.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		// the handler stores the saved files' paths in the record's fields
		Task task = MGDataManager.getInstance().getTaskById("1");
		// Field 0 is then compared with the camera's output path, and that file must read back at
		// 120x80, so the scaled photo replaces the 400x300 one in place.
		RunningApp.waitUntil("the picked image was not saved", () -> task.getFieldAtLevel(0, 1).getValue().trim().endsWith("gallery.jpg"));
		assertEquals(output.getPath(), task.getFieldAtLevel(0, 0).getValue().trim());
		// Fields 0 and 1 in turn: both saved images must be 120 wide and 80 high, down from
		// 400x300.
		for (int i = 0; i < 2; i++) {
			BufferedImage saved = ImageIO.read(new File(task.getFieldAtLevel(0, i).getValue().trim()));
			assertEquals(120, saved.getWidth());
			assertEquals(80, saved.getHeight());
		}
	}
}
