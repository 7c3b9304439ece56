/*
 * Maps a mode character to a fixed-width slice of a text list.
 */
package com.torrazo.richclient.monitor;

/**
 * Picks one text out of a list of fixed-width (10 characters) texts by a mode character: the
 * index of the mode in the modes string is the index of the text.
 */
public final class TextSelector {
	private static final int TEXT_WIDTH = 10;

	private TextSelector() {
	}

	/**
	 * An unknown mode, or a list too short for it, gives "".
	 */
	public static String selectByMode(String texts, String modes, char mode) {
		int index = modes.indexOf(mode);
		if (texts == null || index < 0 || index * TEXT_WIDTH >= texts.length())
			return "";
		// With modes "ABC" and mode 'B' the index is 1, which gives characters 10 to 20, cut at
		// the text's end and trimmed.
		return texts.substring(index * TEXT_WIDTH, Math.min(texts.length(), (index + 1) * TEXT_WIDTH)).trim();
	}
}
