/*
 * Three priorities, each carrying an explicit code from 0 for LOWEST to 2 for HIGH.
 */
package com.torrazo.util.enums;

/**
 * The priority of an event in the events queue.
 */
public enum Priority {
	LOWEST(0), NORMAL(1), HIGH(2);

	private final int code;

	Priority(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
