/*
 * Implements the HTTP callback with no effect: errors are dropped, and it reports itself as
 * disabled, not retryable and not cancelled.
 */
package com.torrazo.richclient.error;

import com.torrazo.http.HttpCallback;

/**
 * Error handler that ignores errors and never retries.
 */
public class NoOpErrorHandler implements HttpCallback {

	@Override
	public void onError(String message, Exception ex) {

	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isRetryable() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}
}
