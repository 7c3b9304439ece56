/*
 * Sorts an array of Comparable ascending in place with heap sort, using the array as a max-heap
 * where node i has children 2i+1 and 2i+2. The build phase sifts each internal node down, from the
 * last back to the root. Then extraction repeatedly swaps the root to the end of the unsorted
 * part, shrinks it, and sifts the new root down until one element remains.
 */
package com.torrazo.richclient.monitor;

public class HeapSorter {

	/**
	 * n is the last index still in the heap and length the unsorted size; parent is decremented
	 * before use, so sifting starts at length/2 - 1. For [3,1,2] extraction gives [2,1,3], then
	 * [1,2,3].
	 */
	public static void heapSort(Comparable[] arr) {
		int length = arr.length;
		if (length <= 1)
			return; // already sorted
		int n = length - 1;
		int parent = length / 2;

		// Build heap (rearrange array)
		while (true) {
			parent = parent - 1;
			int node = parent;
			while (true) {
				int left_child = leftChild(node);
				int right_child = rightChild(node);
				int max = node;

				if (left_child <= n && arr[left_child].compareTo(arr[max]) > 0)
					max = left_child;
				if (right_child <= n && arr[right_child].compareTo(arr[max]) > 0)
					max = right_child;

				if (max != node) {
					Comparable temp = arr[max];
					arr[max] = arr[node];
					arr[node] = temp;
				}
				if (max == node) {
					// parent at 0 means the root was just sifted, so the heap is complete.
					if (parent <= 0) {
						// Extract elements one by one from the heap
						while (true) {
							n = n - 1;
							length = length - 1;
							// swap first element with the one at the end
							Comparable value = arr[length];
							arr[length] = arr[0];
							arr[0] = value;

							// Heapify the root element.
							int root = 0;
							while (true) {
								int rootLeft = leftChild(root);
								int rootRight = rightChild(root);
								int rootMax = root;

								if (rootLeft <= n && arr[rootLeft].compareTo(arr[rootMax]) > 0)
									rootMax = rootLeft;
								if (rootRight <= n && arr[rootRight].compareTo(arr[rootMax]) > 0)
									rootMax = rootRight;

								if (rootMax != root) {
									Comparable temp = arr[rootMax];
									arr[rootMax] = arr[root];
									arr[root] = temp;
								}
								if (rootMax == root) {
									if (length <= 1) {
										return; // sorted
									}
									break;
								} else {
									root = rootMax;
								}
							}
						}
					}
					break;
				} else {
					node = max;
				}
			}
		}
	}

	private static int leftChild(int i) {
		return 2 * i + 1;
	}

	private static int rightChild(int i) {
		return 2 * i + 2;
	}

}
