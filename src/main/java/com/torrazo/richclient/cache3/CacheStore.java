/*
 * Keeps running totals of requests: recordStats adds one request's time and byte counts, and the
 * getters and toString read the totals. All members synchronize on the instance, so toString
 * reports all four totals as they stood at one moment, never halfway through a recordStats call.
 */
package com.torrazo.richclient.cache3;

import com.torrazo.util.Logger;

/**
 * Statistics of the requests the response cache sent to the server: their number, the time they
 * took and the bytes sent and received.
 */
public class CacheStore {

	private int requests;
	private long totalTime;
	private long bytesSent;
	private long bytesReceived;

	/**
	 * Records one request that went to the server.
	 * 
	 * @param elapsed milliseconds the request took
	 * @param sent bytes uploaded
	 * @param received bytes of the reply
	 */
	public synchronized void recordStats(int elapsed, int sent, int received) {
		requests++;
		// The int samples are summed into long totals, so adding many of them does not overflow an
		// int.
		totalTime += elapsed;
		bytesSent += sent;
		bytesReceived += received;

		// The check skips building the message when debug logging is off. The number shown is the
		// count after this request, so the first request logs as #1.
		if (Logger.getInstance().isDebugEnabled())
			Logger.getInstance().writeDebugToLog(String.format("Request #%d: %d ms, %d bytes sent, %d bytes received", requests,
					elapsed, sent, received));
	}

	public synchronized int getRequests() {
		return requests;
	}

	public synchronized long getTotalTime() {
		return totalTime;
	}

	public synchronized long getBytesSent() {
		return bytesSent;
	}

	public synchronized long getBytesReceived() {
		return bytesReceived;
	}

	@Override
	public synchronized String toString() {
		return String.format("%d requests, %d ms, %d bytes sent, %d bytes received", requests, totalTime, bytesSent,
				bytesReceived);
	}
}
