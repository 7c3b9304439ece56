/*
 * Lays out a form and manages its placement: a refresh asks Android for a layout, and after that
 * pass onLayout posts a placement layout event to the form event handler, which marks the layout
 * complete and the startup position applied. The form can wrap its container view in a vertical
 * scroll, then a horizontal one, and unwrap them again, and it paints either a gradient or a plain
 * background color. When created to observe its window, it registers with the window's form
 * observable and, on each notification, detaches its container from any parent before the base
 * class handles it; release undoes the registration.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import Controls.com.torrazo.support.BackgroundAware;
import Controls.com.torrazo.support.BorderHelperProvider;
import Controls.com.torrazo.support.GradientBackground;
import Controls.com.torrazo.support.IEditFlag;
import com.torrazo.core.EmptyWindow;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.gui.low.ControlEventHandler2;
import com.torrazo.unipaas.gui.low.FormEventHandler;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.util.Logger;

import java.util.Observable;

/*
* This class represents a magic form.<br>
* It is a layout that can wrap its content in a {@link ScrollView} and a {@link HorizontalScrollView}.
*/
public class MyForm extends BaseControlLayout implements BackgroundAware, IEditFlag,
														  BorderHelperProvider  {
	private GuiEnums.WindowPosition startupPosition = GuiEnums.WindowPosition.WIN_POS_CENTERED_TO_PARENT;
	MgColor backgroundColor;
	public boolean layoutPending;
	GradientBackground supportHelper;
	private boolean checkedState;
	private Drawable originalBackground;
	private boolean observesWindow;
	/** a placement layout is to be run once the form has been laid out by Android */
	boolean placementLayoutPending;
	/**
	 * the form's first placement takes its own rect (the window is sized to a smaller form); later
	 * placements follow the window's growth since the last one
	 */
	private boolean autoSize = true;
	/** the last placement layout is done; a second pass clears it */
	private boolean layoutComplete;
	/** the startup position is still to be applied: no placement layout ran yet */
	private boolean positionPending = true;

	public MyForm(Context context, boolean observesWindow) {
		super(context);
		this.observesWindow = observesWindow;
		initialize();
	}

	private void initialize() {
		layoutPending = false;

		// Keeps the background from before any custom color, for getOriginalBackground.
		this.originalBackground = getBackground();
		if ((getContext() instanceof EmptyWindow) && observesWindow)
			((EmptyWindow) getContext()).formObservable.addObserver(this);
	}

	public GuiEnums.WindowPosition getStartupPosistion() {
		return startupPosition;
	}

	public void setStartupPosistion(GuiEnums.WindowPosition startupPosition) {
		this.startupPosition = startupPosition;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Logger.getInstance().debug("MyForm::onLayout  %d %d %d %d, this=%s", l, t, r, b, this.toString());
		super.onLayout(changed, l, t, r, b);
		// Clearing the flag first means each refresh causes one placement, not one per later
		// layout pass.
		if (placementLayoutPending) {
			placementLayoutPending = false;
			requestPlacementLayout();
		}
	}

	public void requestPlacementLayout() {
		final MyForm formView = this;
		// A handler on the calling thread's looper runs the placement after the current layout
		// pass has finished, not inside onLayout.
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				FormEventHandler.getInstance().handleEvent(ControlEventHandler2.EventType.PLACEMENT_LAYOUT, formView, null);
				// After the first placement the startup position counts as applied, so isAutoSize
				// is false from then on.
				layoutComplete = true;
				positionPending = false;
			}
		});

	}

	/**
	 * Asks for a placement layout of the form's controls after the next Android layout pass; a
	 * form that is out of its window (which Android does not lay out) is placed at once, and the
	 * placement puts it back.
	 */
	public void refreshLayout() {
		// A container with no parent gets no layout pass, so waiting for onLayout would never
		// place it.
		if (getContainerView().getParent() == null) {
			requestPlacementLayout();
			return;
		}
		placementLayoutPending = true;
		requestLayout();
		invalidate();
	}

	/**
	 * The layout must run once more (its size changed in the first pass).
	 */
	public void resetForLayout() {
		layoutComplete = false;
	}

	public boolean isLayoutComplete() {
		return layoutComplete;
	}

	public boolean isPositionPending() {
		return positionPending;
	}

	public boolean isAutoSize() {
		// True only before the first placement ran and while auto sizing is on; for example, after
		// one placement it is false even if setAutoSize(true) is called.
		return autoSize && positionPending;
	}

	public void setAutoSize(boolean autoSize) {
		this.autoSize = autoSize;
	}

	/**
	 * Lets the form go with its window: it no longer observes the window, leaves its parent and
	 * drops the controls it holds.
	 */
	public void release() {
		if ((getContext() instanceof EmptyWindow) && observesWindow)
			((EmptyWindow) getContext()).formObservable.deleteObserver(this);
		// Cancels a placement waiting for the next layout, so a released form is not placed by a
		// late onLayout.
		placementLayoutPending = false;
		if (getContainerView().getParent() instanceof ViewGroup)
			((ViewGroup) getContainerView().getParent()).removeView(getContainerView());
		releaseElements();
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
		super.setLayoutParams(layoutParams);
	}

	public MgColor getFormBackgroundColor() {
		return backgroundColor;
	}

	@Override
	public void setFormBackgroundColor(MgColor value) {
		// Null is ignored; a custom color is replaced by the background color ViewUtils derives
		// from the context.
		if (value != null) {
			if (value.isCustom()) {
				backgroundColor = ViewUtils.getBackgroundMgColor(getContext());
				applyBackground();
			} else {
				backgroundColor = value;
				applyBackground();
			}
		}
	}

	@Override
	public GradientBackground getSupportHelper() {
		if (supportHelper == null)
			supportHelper = new GradientBackground(this);

		return supportHelper;
	}

	@Override
	public void applyBackground() {
		// A gradient takes precedence over the plain color and is drawn on a transparent base;
		// with neither, the background stays as it is.
		if (getSupportHelper().hasGradient())
			getSupportHelper().applyBackground(Color.TRANSPARENT, 0, 0);
		else if (getFormBackgroundColor() != null) {
			int intColor =	ViewUtils.toColor(getFormBackgroundColor(), ViewUtils.isLightTheme(this));
			ViewUtils.setBackgroundCompat(this, new CustomBackgroundDrawable(intColor, this.getFormBackgroundColor().getAlpha(), 0, 0, 0, this));
		}

	}

	@Override
	public boolean getEditFlag() {
		return checkedState;
	}

	@Override
	public void setEditFlag(final boolean checked) {
		checkedState = checked;

	}

	@Override
	public Drawable getOriginalBackground() {
		return originalBackground;
	}

	@Override
	protected void onContainerChanged() {
	}

	@Override
	public void prepareView() {
		// Calling it again does nothing once the container is already a vertical scroll view.
		if (getContainerView() instanceof ScrollView)
			return;

		Logger.getInstance().debug("MyForm::addVerticalScroll  add vertical scroll on: " + this);
		ScrollView sw = new MgVerticalScroll(getContext());
        applyScrollViewFill(sw);
		sw.addView(getContainerView());
		setContainerView(sw);
	}

	@Override
	public void refreshView() {
		if (getContainerView() instanceof HorizontalScrollView)
			return;

		// Both checks keep a horizontal scroll from being added twice, whether it is the container
		// or sits inside the vertical one.
		if ((getContainerView() instanceof ScrollView) && (getContainerView().getChildAt(0) instanceof HorizontalScrollView))
			return;

		Logger.getInstance().debug("MyForm::addHorizontalScroll  add horizontal scroll on: " + this);
		HorizontalScrollView hs = new MgHorizontalScroll(getContext());
        applyScrollViewFill(hs);
		// With a vertical scroll already in place the new horizontal scroll goes between it and
		// the form, giving vertical scroll, horizontal scroll, form, while the vertical scroll
		// stays the container.
		if (getContainerView() instanceof ScrollView) {
			getContainerView().removeView(this);
			hs.addView(this);
			getContainerView().addView(hs);
		} else {
			hs.addView(getContainerView());
			setContainerView(hs);
		}
	}

	@Override
	public void updateView() {
		Logger.getInstance().debug("MyForm::removeScrollViews CALLED on: " + this);

		// Unwraps one level per pass: with vertical scroll, horizontal scroll, form, the first
		// pass makes the horizontal scroll the container and the second makes the form the
		// container, ending the loop.
		while (getContainerView() != this) {
			ViewGroup viewToRemove =(ViewGroup)getContainerView().getChildAt(0);
			getContainerView().removeView(viewToRemove);
			setContainerView(viewToRemove);
		}
	}

	@Override
	public void update(Observable o, Object obj) {
		detachFromNavigationDrawer();
		super.update(o, obj);
	}

	public void detachFromNavigationDrawer() {
		if (getContainerView().getParent() instanceof MgNavigationDrawer) {
			MgNavigationDrawer navigationDrawer = (MgNavigationDrawer)getContainerView().getParent();
			// When the container sits in a navigation drawer, the drawer itself is removed from
			// the content frame as well, then the container is taken out of the drawer; any other
			// parent just drops the container.
			ViewUtils.getContentFrame(this).removeView(navigationDrawer);
			navigationDrawer.removeView(getContainerView());
		}
		if (getContainerView().getParent()!=null)
			((ViewGroup)getContainerView().getParent()).removeView(getContainerView());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the filter toggle is on, every touch is intercepted, so the form's children
        // receive none.
        if(ViewUtils.toggleFilter()) {
            return true;
        }
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {

		if(gainFocus) {
			ViewUtils.hideKeyboard(this);
		}

		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}
}
