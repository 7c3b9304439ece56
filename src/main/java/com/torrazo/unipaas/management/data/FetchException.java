/*
 * Checked exception that carries a Reason for a failed fetch. Its message is always built from the
 * reason, so a null reason gives "fetch failed" and BOTTOM gives "fetch failed: BOTTOM".
 */
package com.torrazo.unipaas.management.data;

/**
 * Raised when records cannot be fetched into a data view; the reason tells where the fetch
 * stopped.
 */
public class FetchException extends Exception {
	private static final long serialVersionUID = 1L;

	public enum Reason {
		/** the start of the data was passed */
		TOP,
		/** the end of the data was passed */
		BOTTOM,
		/** the record suffix of the record fetched failed */
		REC_SUFFIX_FAILED
	}

	private final Reason reason;

	public FetchException(Reason reason) {
		// The name passed up here is never shown, because getMessage builds its own text.
		super(reason == null ? null : reason.name());
		this.reason = reason;
	}

	public Reason getReason() {
		return reason;
	}

	/** @return true when the fetch stopped because the record suffix failed */
	public boolean isRecSuffixFailed() {
		// A null reason reports false here.
		return reason == Reason.REC_SUFFIX_FAILED;
	}

	@Override
	public String getMessage() {
		return reason == null ? "fetch failed" : "fetch failed: " + reason.name();
	}
}
