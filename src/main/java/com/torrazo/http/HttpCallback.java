package com.torrazo.http;

/**
 * Callback for a request: cancellation check, error reporting and whether a retry is allowed.
 */
public interface HttpCallback {
	boolean isCancelled();
	void onError(String message, Exception ex);
	boolean isRetryable();
	/** True when errors are shown to the user. */
	boolean isEnabled();
}
