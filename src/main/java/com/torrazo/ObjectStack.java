/*
 * Wraps an ArrayList as both an index-addressed array that grows on demand and a stack whose top
 * is its last element. Reading past the end, and popping or peeking when empty, give null instead
 * of throwing; a negative index in get, set or removeAt reaches the list, which throws. ensureSize
 * is the one place that grows the list, by appending nulls.
 */
package com.torrazo;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A growable list of objects addressed by index. Setting an element past the end grows the list
 * (the new places hold null), and reading past the end gives null.
 *
 * @param <T> the type of the elements; callers that keep mixed objects use the raw type
 */
public class ObjectStack<T> implements Iterable<T> {
	private final ArrayList<T> items;

	public ObjectStack() {
		items = new ArrayList<T>();
	}

	public ObjectStack(int capacity) {
		items = new ArrayList<T>(capacity);
	}

	public int size() {
		return items.size();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	/**
	 * Returns the element at index, or null when index is at or past the end.
	 */
	public T get(int index) {
		if (index >= items.size())
			return null;
		return items.get(index);
	}

	/**
	 * Puts the element at index, growing the list when index is at or past the end.
	 */
	public void set(int index, T value) {
		// E.g. set(3, v) on a one-element list appends nulls at indexes 1 and 2, then puts v at 3,
		// leaving size 4.
		ensureSize(index + 1);
		items.set(index, value);
	}

	public void add(T value) {
		items.add(value);
	}

	/** pushes an element on the top (end) of the stack */
	public void push(T value) {
		items.add(value);
	}

	/** removes and returns the top (last) element, or null when the stack is empty */
	public T pop() {
		if (items.isEmpty())
			return null;
		return items.remove(items.size() - 1);
	}

	/** returns the top (last) element, or null when the stack is empty */
	public T peek() {
		if (items.isEmpty())
			return null;
		return items.get(items.size() - 1);
	}

	/**
	 * Sets the element at index to null; an index past the end is ignored.
	 */
	public void clearAt(int index) {
		// The size stays; only the slot is emptied, so later elements keep their indexes.
		if (index >= 0 && index < items.size())
			items.set(index, null);
	}

	/**
	 * Makes room for at least size elements: the list grows with null elements.
	 */
	public void ensureCapacity(int size) {
		ensureSize(size);
	}

	/**
	 * Grows the list with null elements until it holds at least size elements.
	 */
	public void ensureSize(int size) {
		// Capacity is reserved first, so the appends that follow do not grow the backing array one
		// step at a time.
		items.ensureCapacity(size);
		while (items.size() < size)
			items.add(null);
	}

	/**
	 * Sets the number of elements: the list is cut, or grown with null elements.
	 */
	public void setSize(int size) {
		if (size < 0)
			throw new IllegalArgumentException("in ObjectStack.setSize(): negative size " + size);
		// Elements are taken from the end, e.g. size 5 cut to 2 drops indexes 4 and then 3; a
		// larger size only appends nulls.
		while (items.size() > size)
			items.remove(items.size() - 1);
		ensureSize(size);
	}

	public void clear() {
		items.clear();
	}

	/**
	 * Removes the first occurrence of the element.
	 *
	 * @return true when the element was in the list
	 */
	public boolean remove(Object value) {
		return items.remove(value);
	}

	/**
	 * Removes the element at index; the elements after it move down.
	 */
	public T removeAt(int index) {
		// Unlike get, an index past the end throws here.
		return items.remove(index);
	}

	public boolean contains(Object value) {
		return items.contains(value);
	}

	public int indexOf(Object value) {
		return items.indexOf(value);
	}

	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}
}
