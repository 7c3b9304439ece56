/*
 * Remembers the last text seen for each result key. lookup reports whether a node is new or
 * changed, then records it. Methods are synchronized, so lookups from several threads see a
 * consistent map.
 */
package com.torrazo.richclient.dataview.resultcache;

import com.torrazo.richclient.datacache.DcDataView;
import com.torrazo.richclient.monitor.TreeNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the last result of each kind (key) a data view produced, so that a result is applied to
 * the task once and not again while it repeats.
 */
public class ResultCache {
	private DcDataView owner;
	private final Map<Object, String> results = new HashMap<Object, String>();

	public ResultCache() {
	}

	public DcDataView getOwner() {
		return owner;
	}

	public void setOwner(DcDataView owner) {
		this.owner = owner;
	}

	/**
	 * Look the result up, and remember it
	 * 
	 * @return a valid answer when the result is new or its text changed since it was last seen,
	 *         null for a default (empty) result
	 */
	public synchronized CacheLookupResult lookup(TreeNode node) {
		// Null and default nodes are never stored, so they do not affect later lookups.
		if (node == null || node.isDefault())
			return null;
		// A null key shares the slot of the empty-string key.
		Object key = node.getKey() != null ? node.getKey() : "";
		String text = node.getText();
		boolean known = results.containsKey(key);
		String previous = results.get(key);
		// Example: the first "A" is valid, a second "A" is not, then "B" is valid. A null text
		// after a null text is not valid.
		boolean changed = !known || (previous == null ? text != null : !previous.equals(text));
		// Stored even when unchanged, so the next lookup compares against this text.
		results.put(key, text);
		return new CacheLookupResult(node, changed);
	}

	/**
	 * Forget the result of the given key, so it is applied again the next time
	 */
	public synchronized void invalidate(Object key) {
		// The next lookup of this key then counts as new.
		results.remove(key);
	}

	public synchronized void clear() {
		results.clear();
	}
}
