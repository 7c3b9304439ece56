/*
 * Unchecked exception for failed data-view moves that also tells whether trying again after more
 * records arrive might work. Every constructor except the one taking message and retryable leaves
 * it not retryable.
 */
package com.torrazo.unipaas.management.data;

/**
 * Raised when a move in a data view cannot be made (no record, a record outside the view, a
 * failed record suffix).
 */
public class DataException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final boolean retryable;

	public DataException() {
		// No message, and not retryable.
		this(null, false);
	}

	public DataException(String message) {
		this(message, false);
	}

	/**
	 * @param retryable
	 *            true when the move may succeed once more records were fetched
	 */
	public DataException(String message, boolean retryable) {
		super(message);
		this.retryable = retryable;
	}

	public DataException(String message, Throwable cause) {
		super(message, cause);
		// An exception built from a cause is never retryable.
		this.retryable = false;
	}

	/** @return true when the move may succeed once more records were fetched */
	public boolean isRetryable() {
		return retryable;
	}
}
