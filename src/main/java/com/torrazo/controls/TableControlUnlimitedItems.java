/*
 * Switches on paging for a TableControl: after the base table prepares its views, initialize()
 * turns on the inherited canLoadMoreRows flag, so rows are fetched whenever the list reaches
 * either end.
 */
package com.torrazo.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The table whose rows are fetched page by page without a limit: when the list reaches its last
 * (or first) row, the next (or previous) rows are requested, and pulling the list down at its top
 * refreshes it. Inflated from layout customtable.
 */
public class TableControlUnlimitedItems extends TableControl {

	public TableControlUnlimitedItems(Context context) {
		super(context);
	}

	public TableControlUnlimitedItems(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Besides preparing the views, allows fetching rows as soon as the list shows its ends.
	 */
	@Override
	public void initialize() {
		super.initialize();
		// Set only after the base class has finished preparing its views.
		canLoadMoreRows = true;
	}
}
