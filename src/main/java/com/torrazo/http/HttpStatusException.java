/*
 * Apache HttpException carrying an HTTP status code; isUnavailable reports whether that code
 * equals 101.
 */
package com.torrazo.http;

import org.apache.http.HttpException;

public class HttpStatusException extends HttpException {

	int statusCode;

	public HttpStatusException(String s, int statusCode) {
		super(s);
		this.statusCode = statusCode;
	}

	public Boolean isUnavailable() {
		return statusCode == 101;
	}
}
