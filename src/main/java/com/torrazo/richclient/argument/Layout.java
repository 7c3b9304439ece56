package com.torrazo.richclient.argument;

/**
 * Lays out the forms of the client once their controls changed.
 */
public interface Layout {

	/**
	 * Places the controls again.
	 */
	void performLayout();
}
