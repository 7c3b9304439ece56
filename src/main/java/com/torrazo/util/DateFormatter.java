/*
 * Wraps SimpleDateFormat with the US locale. A new formatter is built on every call, so no
 * formatter instance is shared between threads.
 */
package com.torrazo.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates by pattern, and parses the timestamps the client keeps ("dd/MM/yyyy HH:mm:ss").
 * A run of 'f' in a pattern stands for the fraction of the second.
 */
public final class DateFormatter {
	public static final String TIMESTAMP_FORMAT = "dd/MM/yyyy HH:mm:ss";

	private DateFormatter() {
	}

	public static String format(Date date, String pattern) {
		// Every 'f' becomes 'S', so 'HH:mm:ss.fff' formats the milliseconds.
		return new SimpleDateFormat(pattern.replace('f', 'S'), Locale.US).format(date);
	}

	/**
	 * Parses a timestamp; text that is not one throws IllegalArgumentException.
	 */
	public static Date parse(String timestamp) {
		try {
			return new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US).parse(timestamp);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a timestamp: " + timestamp, e);
		}
	}
}
