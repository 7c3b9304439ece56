/*
 * Buffers log lines in two parallel lists, levels and lines, which stay index-aligned because
 * access to them is synchronized. commit replays the buffered lines into the previous sink in
 * arrival order and then clears both lists.
 */
package com.torrazo.util.logging;

import com.torrazo.richclient.monitor.LogScope;

import java.util.ArrayList;
import java.util.List;

/**
 * A log scope: keeps its lines until commit() hands them to the previous sink or rollback()
 * drops them. Closing the scope pops it through the callback.
 */
public class StackedLogSink implements LogSink, LogScope {

	public interface Callback {
		void onPop();
	}

	private final LogSink previous;
	private final Callback callback;
	private final List<Integer> levels = new ArrayList<Integer>();
	private final List<String> lines = new ArrayList<String>();

	public StackedLogSink(LogSink previous, Callback callback) {
		this.previous = previous;
		this.callback = callback;
	}

	public LogSink getPrevious() {
		return previous;
	}

	@Override
	public synchronized void write(int level, String message) {
		levels.add(level);
		lines.add(message);
	}

	public synchronized void commit() {
		for (int i = 0; i < lines.size(); i++)
			previous.write(levels.get(i), lines.get(i));
		rollback();
	}

	public synchronized void rollback() {
		levels.clear();
		lines.clear();
	}

	@Override
	public void close() {
		// Only calls the callback: pending lines are neither committed nor dropped here, so call
		// commit or rollback before closing to decide what happens to them.
		callback.onPop();
	}
}
