package com.torrazo.util.logging;

import android.util.Log;

/**
 * Writes each line to the Android log.
 */
public class DefaultLogSink implements LogSink {
	private static final String TAG = "Client";

	@Override
	public void write(int level, String message) {
		Log.println(level, TAG, message);
	}
}
