/*
 * An ordered list of segment values rendered as one string joined by the separator. The list
 * constructor copies the given values into its own list, and getSegments returns that live list.
 */
package com.torrazo.richclient.argument;

import java.util.ArrayList;
import java.util.List;

/**
 * The database key of a task's current record: the values of the key's segments, in segment
 * order. Its string form is what the record keeps as its database position.
 */
public class DbKey {
	/** separates the segment values in the key string */
	public static final char SEGMENT_SEPARATOR = ',';

	private final List<String> segments = new ArrayList<String>();

	public DbKey() {
	}

	public DbKey(List<String> segments) {
		if (segments != null)
			this.segments.addAll(segments);
	}

	public void addSegment(String value) {
		segments.add(value);
	}

	public List<String> getSegments() {
		return segments;
	}

	public boolean isEmpty() {
		return segments.isEmpty();
	}

	/**
	 * @return the segment values joined by the separator; a null value is written as empty
	 */
	public String getKeyString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < segments.size(); i++) {
			if (i > 0)
				sb.append(SEGMENT_SEPARATOR);
			String value = segments.get(i);
			// A null segment keeps its place as empty text, so the segments a, null, c give a,,c;
			// values are not escaped.
			if (value != null)
				sb.append(value);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return getKeyString();
	}
}
