package com.torrazo.richclient.session;

/**
 * State of the session's context on the server.
 */
public enum ContextState {
	/** No context was opened yet. */
	NONE,
	/** The handshake opened a context. */
	OPEN,
	/** The server no longer holds the context (error -197); the next request opens a new one. */
	LOST
}
