/*
 * Key under which DataModel caches locate results. It takes the owner and criteria of the
 * operation's reference, both null when the operation has no reference.
 */
package com.torrazo.richclient.datacache;

import com.torrazo.richclient.dataview.datacache.locate.LocateOperation;
import com.torrazo.util.HashCodeBuilder;

/**
 * Key of a locate: the data source it reads and the index it reads by. Two locates with equal
 * keys fetch the same records.
 */
public class LocateKey {
	private final Object source;
	private final Object index;

	public LocateKey(LocateOperation operation) {
		source = operation.getReference() != null ? operation.getReference().getOwner() : null;
		index = operation.getReference() != null ? operation.getReference().getCriteria() : null;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof LocateKey))
			return false;
		LocateKey key = (LocateKey) other;
		// Compares by reference, not by equals, so keys match only when they hold the same source
		// and criteria objects. Two keys built from operations without a reference always match.
		return source == key.source && index == key.index;
	}

	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder();
		builder.append(source).append(index);
		return builder.build();
	}
}
