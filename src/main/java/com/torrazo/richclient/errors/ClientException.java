/*
 * Unchecked, so it can be thrown from any method without being declared; both constructors pass
 * their arguments straight to RuntimeException.
 */
package com.torrazo.richclient.errors;

/**
 * An error of the client itself, which ends the handling of the current event.
 */
public class ClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ClientException(String message) {
		super(message);
	}

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
