/*
 * Holds two constants that formatting code falls back on when a call gives no pad character or
 * format flag.
 */
package com.torrazo.unipaas.management.data;

/**
 * Defaults used when values are formatted for display.
 */
public final class DataConstants {
	/** pad character used when a formatter call does not ask for another one */
	public static final char    DEFAULT_PAD_OPTION  = ' ';
	/** formatting flag used when a formatter call does not ask for another one */
	public static final boolean DEFAULT_FORMAT_FLAG = false;

	/**
	 * Private, so no instance is made; only the constants are used.
	 */
	private DataConstants() {
	}
}
