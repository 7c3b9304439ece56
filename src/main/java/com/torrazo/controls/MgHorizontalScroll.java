/*
 * Scrolls content wider than its window sideways; a narrower child is stretched to fill it, and no
 * fading edges are drawn.
 */
package com.torrazo.controls;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view around a form or container whose content is wider than its window.
 */
public class MgHorizontalScroll extends HorizontalScrollView {

	public MgHorizontalScroll(Context context) {
		super(context);
		setFillViewport(true);
		setFadingEdgeLength(0);
	}
}
