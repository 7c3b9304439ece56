/*
 * Installs itself as ResponseCache's error handler while collecting. Each communication error is
 * stored without its query string and logged; isCancelled returns true, and isRetryable and
 * isEnabled return false. stopCollecting puts the saved handler back, and all state is guarded by
 * this object's lock.
 */
package com.torrazo.richclient.error;

import com.torrazo.http.HttpCallback;
import com.torrazo.richclient.cache3.ResponseCache;
import com.torrazo.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * While collecting (an attempt to reach the server that may end in an offline start), the
 * communication errors are gathered instead of being shown, and no request is retried. Stopping
 * gives the requests back to the handler that was set before.
 */
public class ErrorCollector implements HttpCallback {

	private final List<String> errors = new ArrayList<String>();
	private HttpCallback previousHandler;
	private boolean collecting;

	public synchronized void startCollecting() {
		if (!collecting) {
			// The previous handler is saved only on the first start, so a repeated start cannot
			// save this collector as its own predecessor; errors are cleared on every start.
			previousHandler = ResponseCache.getInstance().getEntry();
			ResponseCache.getInstance().setErrorHandler(this);
			collecting = true;
		}
		errors.clear();
	}

	public synchronized void stopCollecting() {
		if (collecting) {
			collecting = false;
			// restore the handler unless another one was set meanwhile
			if (ResponseCache.getInstance().getEntry() == this)
				ResponseCache.getInstance().setErrorHandler(previousHandler);
			previousHandler = null;
		}
	}

	public synchronized boolean isCollecting() {
		return collecting;
	}

	/**
	 * The errors gathered since collecting started.
	 */
	public synchronized List<String> getErrors() {
		// A copy, so callers can keep it while errors keep arriving.
		return new ArrayList<String>(errors);
	}

	@Override
	public synchronized void onError(String url, Exception ex) {
		// Everything from the first '?' is dropped: "svc/run?id=7" with the message "timeout" is
		// stored as "svc/run: timeout"; with no message, the exception's toString() is used.
		String message = url.split("\\?")[0] + ": " + (ex.getMessage() != null ? ex.getMessage() : ex.toString());
		errors.add(message);
		Logger.getInstance().writeErrorToLog(message);
	}

	@Override
	public boolean isCancelled() {
		return true;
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
