/*
 * Only checks whether a translator code lies in the supported range.
 */
package com.torrazo.util;

/**
 * The input translators (IME modes) a text control can get: codes 1 to 15; 0 is none.
 */
public final class TranslatorUtils {
	private static final int MAX_TRANSLATOR = 15;

	private TranslatorUtils() {
	}

	public static boolean isSupported(int translator) {
		// For example 1 and 15 pass, while 0, negatives and 16 fail.
		return translator > 0 && translator <= MAX_TRANSLATOR;
	}
}
