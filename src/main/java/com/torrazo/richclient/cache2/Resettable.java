package com.torrazo.richclient.cache2;

/**
 * A container that can be emptied back to its initial state.
 */
public interface Resettable {
	/**
	 * Bring the container back to its initial (empty) state
	 */
	void reset();
}
