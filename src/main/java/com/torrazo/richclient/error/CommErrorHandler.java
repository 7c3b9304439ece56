package com.torrazo.richclient.error;

import com.torrazo.http.HttpCallback;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.util.DeviceInfo;

/**
 * Called whenever a communication error occurs. In the case of an error the user is prompted to either cancel the trip to the server or to re-try
 */
public class CommErrorHandler implements HttpCallback {

	private boolean retry;

	/**
	 * Only the part of the url before the first "?" is shown, so query parameters stay out of the
	 * prompt. A null exception message is shown as empty text.
	 */
	@Override
	public void onError(String url, Exception ex) {
		// yes/no prompt; 6 is the "yes" answer
		retry = GuiCommands.showMessageBox(null, "Communication Error", url.split("\\?")[0] + DeviceInfo.lineSeparator + DeviceInfo.lineSeparator
				+ (ex.getMessage() != null ? ex.getMessage() : "") + DeviceInfo.lineSeparator + DeviceInfo.lineSeparator + "Do you wish to retry connecting?",
				260) == 6;
	}

	/**
	 * True when the user declined to retry.
	 */
	@Override
	public boolean isCancelled() {
		return !retry;
	}

	@Override
	public boolean isRetryable() {
		// Errors from this handler are always reported as retryable, whatever the user answered in
		// the prompt.
		return true;
	}

	@Override
	public boolean isEnabled() {
		// communication errors are shown to the user
		return true;
	}
}
