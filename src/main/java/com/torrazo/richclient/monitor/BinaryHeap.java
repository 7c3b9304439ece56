/*
 * Keeps a min-heap of Comparable objects in an array used from index 1, so the parent of slot i is
 * i/2 and its children are 2i and 2i+1. add puts the new element in the next free slot and sifts
 * it up, poll moves the last element to the root and sifts it down, and peek reads the root. The
 * array grows fourfold when full and is not shrunk. No method is synchronized, so callers that
 * share a heap must lock around it.
 */
package com.torrazo.richclient.monitor;

public class BinaryHeap {
	private Object[] elements;
	private int count;

	public BinaryHeap() {
		elements = new Object[12];
	}

	public int size() {
		return count;
	}

	private void ensureCapacity(int newCapacity) throws Exception {
		int length = elements.length;
		// Overflow-conscious code
		if (newCapacity < length) {
			return;
		} else if (newCapacity == Integer.MAX_VALUE) {
			throw new Exception();
		}
		// Increase Capacity by 4
		while (length <= newCapacity) {
			if (length >= 1073741823) {
				length = Integer.MAX_VALUE;
			} else {
				length = length << 2;
			}
		}
		Object[] oldData = elements;
		elements = new Object[length];
		for (int i = 0; i < oldData.length; i++) {
			elements[i] = oldData[i];
		}
	}

	public boolean add(Object e) throws Exception {
		if (e == null) {
			throw new Exception();
		}

		// count is raised before storing because slot 0 stays empty and the new element goes into
		// index count; count 12 in a 12-slot array therefore grows the array first.
		++count;

		if (count >= elements.length) {
			ensureCapacity(count);
		}

		elements[count] = e;
		siftUp(count);

		return true;
	}

	public boolean isEmpty() {
		return (count == 0);
	}

	public void clear() {
		for (int i = 1; i <= count; i++) {
			elements[i] = null;
		}
		count = 0;
	}

	public Object poll() {
		if (count == 0) {
			return null;
		}

		Object min = elements[1];
		elements[1] = elements[count];
		elements[count--] = null;
		// With one element or none left there is nothing to compare.
		if (count > 1) {
			siftDown(1);
		}

		return min;
	}

	private void siftUp(int i) {
		while (i > 1) {
			int p = i >> 1;
			if (((Comparable<Object>) (elements[p]))
					.compareTo((Comparable<Object>) (elements[i])) <= 0) {
				break;
			}
			Object tmp = elements[p];
			elements[p] = elements[i];
			elements[i] = tmp;
			i = p;
		}
	}

	private void siftDown(int i) {
		while (true) {
			int c = i << 1; // 2 * i
			// c <= 0 catches an index shift that overflowed.
			if ((c > count) || (c <= 0)) // there is no child
			{
				break;
			}
			// Move to the smaller child so the element swapped up is no larger than its sibling.
			if ((c < count)
					&& (((Comparable<Object>) (elements[c]))
							.compareTo((Comparable<Object>) (elements[c + 1])) > 0)) {
				++c;
			}

			if (((Comparable<Object>) (elements[i]))
					.compareTo((Comparable<Object>) (elements[c])) <= 0) {
				break;
			} else {
				Object tmp = elements[c];
				elements[c] = elements[i];
				elements[i] = tmp;
				i = c;
			}
		}
	}

	/**
	 * The smallest element, left in the heap; null when the heap is empty.
	 */
	public Object peek() {
		return count == 0 ? null : elements[1];
	}
}
