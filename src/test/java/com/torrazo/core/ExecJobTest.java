/*
 * Runs Exec with a small PDF written into the cache. It clicks the button and collects every
 * intent the window starts until GCPrintDialog is started. The print intent must carry a content
 * Uri for the file, and no other intent may have been started before it.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torrazo.controls.MgButton;
import com.torrazo.richclient.cache.CacheFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * J15: a handler's exec of "print:" with a PDF of the cache opens the print dialog alone; its exec
 * of an empty text before it launches nothing and does not stop the handler.
 */
@RunWith(RobolectricTestRunner.class)
public class ExecJobTest extends RunningAppJob {
	@Test
	public void printOpensOnlyThePrintDialogWithTheFileProvidersUri() throws Exception {
		app = RunningApp.start("Exec");
		// The file is written before the click, because the handler's exec looks for it in the
		// cache.
		File pdf = new File(CacheFiles.resolveCachePath("report.pdf"));
		pdf.getParentFile().mkdirs();
		Files.write(pdf.toPath(), "%PDF-1.4".getBytes());

		RunningApp.find(app.window.getForm(), MgButton.class).performClick();
		// Every intent started until the print dialog is collected, so the size check can prove
		// nothing else was launched.
		List<Intent> started = RunningApp.startedUntil(app.window, GCPrintDialog.class);
		Intent print = started.get(started.size() - 1);
		assertEquals("application/pdf", print.getType());
		// The scheme must be content and not file, so the Uri comes from a content provider.
		assertEquals("content", print.getData().getScheme());
		assertTrue(print.getData().toString(), print.getData().getPath().endsWith("report.pdf"));
		// Exactly one intent means the empty exec launched nothing, and the print: text was not
		// started as its own intent.
		assertEquals("the print: text was launched as well: " + started, 1, started.size());
	}
}
