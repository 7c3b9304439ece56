/*
 * Carries a table-level error code and its details separately, while the exception message joins
 * them.
 */
package com.torrazo.richclient.repository.sync;

/**
 * A table of the local repository could not be converted, opened or closed; the error code names
 * the table and the details carry the message of the failed operation.
 */
public class RepositoryException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String errorCode;
	private final String details;

	public RepositoryException(String errorCode, String details) {
		// The message reads "code: details", so logging the message alone keeps both parts.
		super(errorCode + ": " + details);
		this.errorCode = errorCode;
		this.details = details;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getDetails() {
		return details;
	}
}
