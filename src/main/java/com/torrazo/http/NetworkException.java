/*
 * Checked exception pairing a message with a status code; isUnavailable tests for 101.
 */
package com.torrazo.http;

public class NetworkException extends Exception {

	int statusCode;

	public NetworkException(String s, int statusCode) {
		super(s);
		this.statusCode = statusCode;
	}

	public Boolean isUnavailable() {
		return statusCode == 101;
	}
}
