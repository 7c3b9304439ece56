/*
 * A holder that a request fills once it is answered, either with a value or with a failure; done
 * is set in both cases.
 */
package com.torrazo.richclient.argument;

/**
 * Receives the answer of a request sent to the server: the value the server returned, or the
 * failure that ended the request.
 */
public class ArgumentResult {
	private String value;
	private Exception failure;
	private boolean done;

	public ArgumentResult() {
	}

	/**
	 * Stores the value the server returned and marks the request done.
	 */
	public void setValue(String value) {
		this.value = value;
		// A value clears an earlier failure so that isSuccess turns true, whereas setFailure
		// leaves the value as it was, so getValue may still return an earlier value.
		this.failure = null;
		this.done = true;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Stores the failure that ended the request and marks it done.
	 */
	public void setFailure(Exception failure) {
		this.failure = failure;
		this.done = true;
	}

	public Exception getFailure() {
		return failure;
	}

	public boolean isDone() {
		return done;
	}

	/**
	 * @return true when the request is done and did not fail
	 */
	public boolean isSuccess() {
		return done && failure == null;
	}
}
