/*
 * A control layout for one tab page that hands the scroll-wrapping steps to its base class, like a
 * subform does: a vertical scroll in prepareView, a horizontal one in refreshView, and unwrapping
 * in updateView. It starts at the tab control's current size minus the tab strip's height, and a
 * change of container asks for a new layout.
 */
package com.torrazo.controls;

import android.content.Context;
import android.widget.FrameLayout;

import com.torrazo.unipaas.gui.low.ViewUtils;

/**
 * One page of a tab control: the layout that holds the controls of the page. The tab control's
 * pager shows it (or the scroll view around it) in the frame of the page's fragment, under the
 * tab strip.
 */
public class TabPage extends BaseControlLayout {

	/**
	 * The owning tab control; besides setting the starting size, it is only returned by
	 * getTabControl.
	 */
	private final MgTabControl tabControl;

	public TabPage(Context context, MgTabControl tabControl) {
		super(context);
		this.tabControl = tabControl;
		// The tag is set first, so code that reads this view's tag finds one from the start.
		ViewUtils.initTag(this);
		// The page measures itself at its layout size: it starts as large as the pager is now (0 before
		// the tab control's first layout), and MgTabControl.onSizeChanged sizes it again.
		int tabsHeight = tabControl.getSlidingTabLayout() != null ? tabControl.getSlidingTabLayout().getHeight() : 0;
		// With a control 400 pixels tall and a 48-pixel strip the page starts 352 tall; the clamp
		// stops a negative size when the strip is taller than the control.
		setLayoutParams(new FrameLayout.LayoutParams(Math.max(tabControl.getWidth(), 0),
				Math.max(tabControl.getHeight() - tabsHeight, 0)));
		// Focus goes to the page's controls first, and to the page only if none of them takes it.
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
	}

	public MgTabControl getTabControl() {
		return tabControl;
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
	 * Removes the scroll views: the page takes their place in its frame again.
	 */
	@Override
	public void updateView() {
		unwrapContainer();
	}
}
