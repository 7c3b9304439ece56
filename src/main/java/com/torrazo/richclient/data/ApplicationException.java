/*
 * Unchecked exception, with an optional cause, for errors the application cannot recover from;
 * callers need not declare it.
 */
package com.torrazo.richclient.data;

/**
 * Thrown when the application cannot go on, e.g. when required sources are missing offline.
 */
public class ApplicationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
