/*
 * Answers whether an internal event code is one of a fixed set of input events by scanning the
 * table below.
 */
package com.torrazo.richclient.monitor;

/**
 * Which internal events come straight from the user's input and are handled at once as requests,
 * rather than queued as commands.
 */
public final class InputEvents {
	private static final int[] INPUT_EVENTS = {
		242, // control hit
		245, // window hit
		301, // double click
		302, // click
		303, // mouse out
		304, // mouse over
		377, // external event
		544  // control modify
	};

	private InputEvents() {
	}

	public static boolean processAsRequest(int internalEvent) {
		// This is a linear scan, and any code not in the table, including a negative one, gives
		// false.
		for (int event : INPUT_EVENTS) {
			if (event == internalEvent)
				return true;
		}
		return false;
	}
}
