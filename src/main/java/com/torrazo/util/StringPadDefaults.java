/*
 * Holds two package-private name tables indexed from 1: values[1] is January and values[12]
 * December, while altValues[1] is Sunday and altValues[7] Saturday, so month and weekday numbers
 * index them directly.
 */
package com.torrazo.util;

/**
 * The month (values) and weekday (altValues) names used when no names are given, each padded
 * to ten characters; slot 0 is a blank entry.
 */
class StringPadDefaults
{
	static final String[] values = { "          ",
		"January   ", "February  ", "March     ", "April     ", "May       ", "June      ",
		"July      ", "August    ", "September ", "October   ", "November  ", "December  " };

	static final String[] altValues = { "          ",
		"Sunday    ", "Monday    ", "Tuesday   ", "Wednesday ", "Thursday  ", "Friday    ", "Saturday  " };
}
