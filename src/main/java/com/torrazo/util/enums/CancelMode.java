/*
 * A single constant with no attached code or lookup method.
 */
package com.torrazo.util.enums;

/**
 * How a cancel is carried out: CANCEL_IS_QUIT leaves the task.
 */
public enum CancelMode {
	CANCEL_IS_QUIT
}
