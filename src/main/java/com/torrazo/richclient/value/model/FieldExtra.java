/*
 * A mutable holder of a cursor's key index, direction and fetch block size.
 */
package com.torrazo.richclient.value.model;

/**
 * Extra information a field descriptor carries for its cursor: the key used for access, the
 * direction and the block size fetched at once.
 */
public class FieldExtra {
	/**
	 * 0 until set.
	 */
	private int keyIndex;
	private boolean reversed;
	/**
	 * It starts at 1, and the setter keeps it at 1 or more.
	 */
	private int blockSize = 1;

	public int getKeyIndex() {
		return keyIndex;
	}

	public void setKeyIndex(int keyIndex) {
		this.keyIndex = keyIndex;
	}

	public boolean isReversed() {
		return reversed;
	}

	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		// Zero or a negative size is stored as 1. For example, setBlockSize(-5) leaves 1.
		this.blockSize = blockSize > 0 ? blockSize : 1;
	}
}
