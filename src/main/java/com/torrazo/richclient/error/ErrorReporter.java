/*
 * Counts consecutive failed requests under this object's lock and logs each one; clearError logs
 * how many failed and for how long, then resets both fields.
 */
package com.torrazo.richclient.error;

import com.torrazo.util.Logger;

/**
 * Keeps track of failed round trips with the server: each failure is reported, and the first
 * request the server answers again clears them.
 */
public class ErrorReporter {

	private int failedRequests;
	private long firstFailureTime;

	/**
	 * Records a failed request.
	 */
	public synchronized void reportError() {
		// Only the first failure of a streak sets the start time, so three failures followed by a
		// success log 3 and the time since the first of them.
		if (failedRequests == 0)
			firstFailureTime = System.currentTimeMillis();
		failedRequests++;
		Logger.getInstance().writeToLog(String.format("Request to the server failed (%d in a row)", failedRequests));
	}

	/**
	 * Called when the server answered a request.
	 */
	public synchronized void clearError() {
		if (failedRequests > 0)
			Logger.getInstance().writeToLog(String.format("Server reached again after %d failed request(s), %d ms",
					failedRequests, System.currentTimeMillis() - firstFailureTime));
		failedRequests = 0;
		firstFailureTime = 0;
	}

	public synchronized boolean hasError() {
		return failedRequests > 0;
	}

	public synchronized int getFailedRequests() {
		return failedRequests;
	}
}
