/*
 * Lets the code that pushed a log scope end it again.
 */
package com.torrazo.richclient.monitor;

/**
 * A log scope opened by Logger.pushScope(); close() ends it.
 */
public interface LogScope {
	void close();
}
