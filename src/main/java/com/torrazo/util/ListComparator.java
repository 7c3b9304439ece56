/*
 * Compares two lists element by element in order, with null matching only null, and hashes a list
 * from the same elements in the same order.
 */
package com.torrazo.util;

import java.util.List;

/**
 * Compares lists by their elements, in order (null elements allowed), and hashes them the same way.
 */
public class ListComparator<T extends List<?>> {

	public boolean isEqual(T first, T second) {
		if (first == second)
			return true;
		if (first == null || second == null || first.size() != second.size())
			return false;
		for (int i = 0; i < first.size(); i++) {
			Object a = first.get(i);
			Object b = second.get(i);
			if (a == null ? b != null : !a.equals(b))
				return false;
		}
		return true;
	}

	public int hashOf(T list) {
		HashCodeBuilder builder = new HashCodeBuilder();
		// A null list appends nothing, so it hashes like an empty list.
		if (list != null) {
			for (Object item : list)
				builder.append(item);
		}
		return builder.build();
	}
}
