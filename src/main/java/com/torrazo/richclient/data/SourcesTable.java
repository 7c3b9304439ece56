/*
 * Keeps the cached sources as a map from path to time stamp. add decodes each name and splits it,
 * the methods that touch the map are synchronized, and getTable hands out a copy so callers can
 * iterate it while others add.
 */
package com.torrazo.richclient.data;

import android.util.Xml;

import com.torrazo.http.UrlCodec;

import java.util.Hashtable;

/**
 * The sources the client holds in its cache, mapped from server path to time stamp.<br>
 * Source names are URL-encoded "path|timestamp" strings; a name without a time stamp maps to an
 * empty one.
 */
public class SourcesTable {
	private final Hashtable<String, String> table = new Hashtable<String, String>();
	private boolean busy;

	public boolean isBusy() {
		return busy;
	}

	/**
	 * Marks the table as being filled (true while the client talks to the server)
	 */
	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * Adds the source with the given (encoded) name; a later time stamp for the same path replaces
	 * the earlier one
	 */
	public synchronized void add(String name) {
		if (name == null)
			return;
		String decoded = UrlCodec.decode(name, Xml.Encoding.UTF_8);
		// The bar is escaped because split takes a regex. E.g. "forms/main|42" gives path
		// "forms/main" and time stamp "42", while "forms/main" or "a|1|2" store an empty time
		// stamp.
		String[] parts = decoded.split("\\|");
		String path = parts[0];
		String timeStamp = parts.length == 2 ? parts[1] : "";
		table.put(path, timeStamp);
	}

	public synchronized void remove(String path) {
		table.remove(path);
	}

	public synchronized int size() {
		return table.size();
	}

	/**
	 * @return a copy of the table: server path to time stamp
	 */
	public synchronized Hashtable<String, String> getTable() {
		return new Hashtable<String, String>(table);
	}
}
