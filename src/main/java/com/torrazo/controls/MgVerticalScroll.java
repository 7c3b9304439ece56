/*
 * A vertical scroll view that stretches a shorter child to fill it, draws no fading edges, and
 * stops intercepting touches for the rest of a gesture once a child asks it to.
 */
package com.torrazo.controls;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Vertical scroll view around a form or container whose content is taller than its window. A
 * table inside it asks it not to take the touch events, so that the table's own list scrolls.
 */
public class MgVerticalScroll extends ScrollView {

	/**
	 * Remembers the child's last request, so the request holds even while the superclass would
	 * otherwise take over the gesture.
	 */
	private boolean disallowIntercept;

	public MgVerticalScroll(Context context) {
		super(context);
		setFillViewport(true);
		setFadingEdgeLength(0);
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallow) {
		disallowIntercept = disallow;
		super.requestDisallowInterceptTouchEvent(disallow);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A new gesture starts without the child's request; the child asks again if it needs to.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			disallowIntercept = false;
		// While the request holds, every event of the gesture goes to the child and this view does
		// not scroll.
		if (disallowIntercept)
			return false;
		return super.onInterceptTouchEvent(ev);
	}
}
