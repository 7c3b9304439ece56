/*
 * Two plain constants with no attached codes or lookup methods.
 */
package com.torrazo.util.enums;

/**
 * Why a task is left.
 */
public enum ExitReason {
	EXIT_DUE_TO_ERROR,
	CANCEL_WITH_NO_ROLLBACK
}
