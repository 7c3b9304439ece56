/*
 * Holds two constant lookup tables for date and picture handling. For example, day 45 of the year
 * first reaches the entry 59, at index 2 of ACCUMULATED_DAYS, so that day falls in February.
 * numericTypes holds its codes as char values, not as digit characters.
 */
package com.torrazo.util;

/**
 * Calendar tables of the pictures.
 */
public final class MonthDays {
	/**
	 * Days of a common year up to the end of each month; index 0 stands before January, so the
	 * index of the first entry that reaches a day of the year is that day's month (1 to 12).
	 */
	public static final int[] ACCUMULATED_DAYS = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365 };

	/**
	 * The picture codes of the positions that take digits only: a number (4), the numeric date
	 * parts (years 5, 6 and 26, month 7, days 9 to 12) and the time parts (14 to 16, 21).
	 */
	public static final char[] numericTypes = { 4, 5, 6, 7, 9, 10, 11, 12, 14, 15, 16, 21, 26 };

	private MonthDays() {
	}
}
