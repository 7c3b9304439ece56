package com.torrazo.util.logging;

/**
 * Where the log lines go.
 */
public interface LogSink {
	/**
	 * @param level the android.util.Log priority of the line
	 */
	void write(int level, String message);
}
