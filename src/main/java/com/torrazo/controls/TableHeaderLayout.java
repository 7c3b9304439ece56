/*
 * Horizontal strip that lays the column header items out side by side. It is created either in
 * code or from a layout file.
 */
package com.torrazo.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The header strip of a table: the column header items side by side, in column order.
 */
public class TableHeaderLayout extends LinearLayout {

	public TableHeaderLayout(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public TableHeaderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set after super, so it wins over any orientation the layout attributes gave.
		setOrientation(HORIZONTAL);
	}
}
