/*
 * An unchecked exception that ends the current round trip and can carry the server's error code.
 */
package com.torrazo.richclient.session;

/**
 * Ends the current round trip with the server: a failed request, an error reply of the server
 * (with its error code, e.g. -197 for a context the server no longer has) or a failed login.
 */
public class RowAbortException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public RowAbortException(String message) {
		// A message alone gives error code 0.
		this(message, 0);
	}

	public RowAbortException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public RowAbortException(String message, Throwable cause) {
		super(message, cause);
		// An exception that wraps a cause gets error code 0, as one made from a message alone
		// does.
		this.errorCode = 0;
	}

	/**
	 * The server's error code, 0 when the error did not come from the server.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
