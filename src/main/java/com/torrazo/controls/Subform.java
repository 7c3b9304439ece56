/*
 * A control layout that shows another task's form inside a form and hands the scroll-wrapping
 * steps to its base class. prepareView adds a vertical scroll view, refreshView a horizontal one,
 * and updateView takes them off again. Any change of container asks for a new layout. initialize
 * resets the size and bounds, so it has to run before the subform is added to its parent.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;


/**
 * A subform: a layout inside a form (or another subform) that shows the form of another task.
 * Like a form, it can wrap itself in scroll views when its content does not fit; the outermost
 * wrapper (the container view) then takes its place in the parent. bounds keeps the rectangle the
 * layout engine gave the subform.
 */
public class Subform extends BaseControlLayout {

	/** the rectangle the layout engine placed the subform at */
	public final Rect bounds = new Rect();
	/** a placement layout was asked for and not done yet */
	public boolean pendingLayout;

	/**
	 * Kept as given and returned by getParentView; the subform does nothing else with it.
	 */
	private final View parentView;

	public Subform(Context context, View parentView) {
		super(context);
		this.parentView = parentView;
	}

	/**
	 * Sets the subform up before it is added to its parent: no size yet, its children may take the
	 * focus, and it is not drawn outside its bounds.
	 */
	public void initialize() {
		// Resetting the flag and the rectangle lets a reused subform start with no pending
		// placement.
		pendingLayout = false;
		bounds.setEmpty();
		// Zero-sized RelativeLayout parameters keep the subform invisible until the layout engine
		// gives it a size.
		setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		setClipChildren(true);
		setFocusable(false);
		// The subform takes no focus itself; focus goes to its children first, and to the subform
		// only if none of them takes it.
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
	}

	/**
	 * @return the view the subform was created in
	 */
	public View getParentView() {
		return parentView;
	}

	/**
	 * A new container (scroll view) needs a new layout pass.
	 */
	@Override
	protected void onContainerChanged() {
		requestLayout();
	}

	@Override
	public void prepareView() {
		addVerticalScroll();
	}

	@Override
	public void refreshView() {
		addHorizontalScroll();
	}

	/**
	 * Removes the scroll views: the subform takes their place in the parent again.
	 */
	@Override
	public void updateView() {
		unwrapContainer();
	}
}
