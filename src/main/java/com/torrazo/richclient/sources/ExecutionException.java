/*
 * An unchecked exception that always carries both a message and the cause that ended the
 * execution.
 */
package com.torrazo.richclient.sources;

/**
 * Ends the current execution with a message for the user, e.g. when sources or table changes
 * could not be applied or the server aborted the run.
 */
public class ExecutionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
