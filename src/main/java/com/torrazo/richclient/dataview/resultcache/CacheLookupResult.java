/*
 * Immutable pair returned by ResultCache.lookup: the node looked up, and whether its text differed
 * from the last one seen for its key.
 */
package com.torrazo.richclient.dataview.resultcache;

import com.torrazo.richclient.monitor.TreeNode;

/**
 * Answer of the result cache for a result: the result, and whether it is valid to apply (it is
 * new, not a repeat of the result applied last).
 */
public class CacheLookupResult {
	private final TreeNode node;
	private final boolean valid;

	public CacheLookupResult(TreeNode node, boolean valid) {
		this.node = node;
		this.valid = valid;
	}

	public TreeNode getNode() {
		return node;
	}

	public boolean isValid() {
		return valid;
	}
}
