/*
 * One synchronized counter: the first nextId() call returns 1, and later calls count up.
 */
package com.torrazo.util;

/**
 * The state of a data view's grid: hands out the ids of the record caches it builds, counting up.
 */
public class GridState {
	private int lastId;

	public synchronized int nextId() {
		return ++lastId;
	}
}
