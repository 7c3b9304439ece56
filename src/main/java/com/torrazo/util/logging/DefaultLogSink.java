/*
 * Every line goes to the Android log under one tag, and also to the file when one was given.
 */
package com.torrazo.util.logging;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes each line to the Android log and, when it has a log file, appends it to that file.
 */
public class DefaultLogSink implements LogSink {
	private static final String TAG = "Client";

	private final File file;

	public DefaultLogSink() {
		this(null);
	}

	/**
	 * @param file the log file the lines are appended to, or null for the Android log only
	 */
	public DefaultLogSink(File file) {
		this.file = file;
	}

	@Override
	public void write(int level, String message) {
		Log.println(level, TAG, message);
		if (file == null)
			return;
		// The file is opened in append mode for each line and closed by try-with-resources, so no
		// handle stays open between writes.
		try (OutputStream out = new FileOutputStream(file, true)) {
			out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Failures are reported to the Android log and swallowed, so write never throws
			// IOException.
			Log.println(Log.ERROR, TAG, "log file " + file + ": " + e.getMessage());
		}
	}
}
