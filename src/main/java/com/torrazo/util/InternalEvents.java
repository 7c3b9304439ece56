/*
 * Holds an event code as a constant, and the private constructor blocks instantiation.
 */
package com.torrazo.util;

/**
 * Codes of internal events that the client raises itself.
 */
public final class InternalEvents {
	// leave the current task ("Exit")
	public static final int EXIT_TASK = 14;

	private InternalEvents() {
	}
}
