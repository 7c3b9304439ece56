/*
 * Three client phases as plain constants, with no codes attached.
 */
package com.torrazo.util.state;

/**
 * What the client is doing: starting, running the application, or sending its logs.
 */
public enum ExecutionState {
	INITIALIZING,
	EXECUTING,
	HANDELING_LOGS
}
