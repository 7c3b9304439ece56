/*
 * Seven plain outcome constants with no attached codes or lookup methods.
 */
package com.torrazo.util.enums;

/**
 * The result of synchronising with the server at start.
 */
public enum SyncState {
	SUCCESS,
	UNSYNCHRONIZED_META_DATA,
	INACCESSIBLE_WEB_SERVER,
	SKIPPED_CONNECTION_TO_SERVER,
	UNAVAILABLE_CONTEXT,
	INVALID_DEPLOYMENT_MODE,
	REQUEST_NOT_SERVERD_BY_SERVER
}
