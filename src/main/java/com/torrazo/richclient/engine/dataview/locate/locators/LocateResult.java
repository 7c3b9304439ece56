/*
 * Immutable result of RecordLocator's evaluate and findInCache; both pair every failure with index
 * 0, and the constructor checks neither value.
 */
package com.torrazo.richclient.engine.dataview.locate.locators;

/**
 * Result of a locator check: whether it succeeded, and the 1-based index of the record found (0
 * for none).
 */
public class LocateResult {
	private final boolean success;
	private final int index;

	public LocateResult(boolean success, int index) {
		this.success = success;
		this.index = index;
	}

	public boolean isSuccess() {
		return success;
	}

	public int getIndex() {
		return index;
	}
}
