/*
 * Single-method predicate over T: accept returns true for the items to keep.
 */
package com.torrazo.util;

/**
 * A condition on items, for picking some out of a list.
 */
public interface Filter<T> {
	boolean accept(T item);
}
