/*
 * Checks that once Logger is initialised with a folder, a logged line reaches the file
 * Logger.LOG_FILE in that folder.
 */
package com.torrazo.util.logging;

import static org.junit.Assert.assertTrue;

import com.torrazo.util.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogFileTest {

	@After
	public void tearDown() {
		// Turns logging back off with no folder, so the single Logger instance does not go on
		// writing to the temporary folder in later tests.
		Logger.getInstance().init(null, Logger.LogLevel.NONE, null, false);
	}

	@Test
	public void theLinesGoToTheLogFileOfTheLogDirectory() throws Exception {
		File dir = Files.createTempDirectory("log").toFile();
		Logger.getInstance().init(dir.getPath(), Logger.LogLevel.BASIC, null, false);
		Logger.getInstance().log(false, "first %s", "line");
		String text = new String(Files.readAllBytes(new File(dir, Logger.LOG_FILE).toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("first line\n"));
	}
}
