package com.torrazo.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.prirara.java.elemnts.ElementEnums;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.EmptyWindow;
import com.torrazo.unipaas.gui.low.BaseControl;
import com.torrazo.unipaas.gui.low.ControlHandler;
import com.torrazo.unipaas.gui.low.ControlDataStore;
import com.torrazo.unipaas.gui.low.ControlViewUtils;
import com.torrazo.unipaas.gui.low.DashedLineControl;
import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.util.Logger;

import Controls.com.torrazo.ControlPlacement;
import Controls.com.torrazo.LayoutDrawable;
import Controls.com.torrazo.LayoutTarget;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Base layout of Magic controls. Holds an optional <code>Wallpaper</code> and draws the
 * controls registered with its <code>ControlHost</code> on top of its own content.
 */

public abstract class BaseControlLayout extends RelativeLayout implements Observer
{
	public int minWidth;
	public int minHeight;
	private boolean focusHidesKeyboard;
	protected Wallpaper wallpaper = null;
	private TableControl table = null;
    protected ElementEnums.BackgroundMode backgroundMode = ElementEnums.BackgroundMode.None;
    public boolean enabledState;
	private ViewGroup containerView = this;
	
    public BaseControlLayout(Context ctx)
	{
        super(ctx);
    }
    
	public ViewGroup getContainerView()
	{
		return containerView;
	}
	
	public void setContainerView(ViewGroup containerView)
	{
		this.containerView = containerView;
		onContainerChanged();
	}
    
	public void setTable(TableControl table)
	{		
		this.table = table;
	}
	
	public boolean hasTable()
	{		
		return (table != null);
	}
	
	/**
	 * Stores the flag; when it is set and the layout lives in an <code>EmptyWindow</code>
	 * (on any API level other than 26), the window is prepared through <code>ControlViewUtils</code>.
	 */ 
	public void setFocusHidesKeyboard(boolean focusHidesKeyboard)
	{
		this.focusHidesKeyboard = focusHidesKeyboard;
		
		// The window is prepared as a form only when the flag is set, the context is an
		// EmptyWindow, and the API level is not 26.
		if (this.focusHidesKeyboard && (this.getContext() instanceof EmptyWindow) && (android.os.Build.VERSION.SDK_INT != Build.VERSION_CODES.O))
		{
			ControlViewUtils.asForm((EmptyWindow)this.getContext());
		}
	}
	
	public boolean isFocusHidesKeyboard()
	{
		return this.focusHidesKeyboard;
	}
	
	@Override
	public void setMinimumHeight(int minHeight) {
		super.setMinimumHeight(minHeight);
		this.minHeight = minHeight;
	}
	
	@Override
	public void setMinimumWidth(int minWidth) {
		super.setMinimumWidth(minWidth);
		this.minWidth = minWidth;
	}
	
	public void createWallpaper()
	{
		this.wallpaper = new Wallpaper(this.getContext(), this);		
	}
	
	public ImageView getWallpaper()
	{
		return this.wallpaper;
	}
	
	/**
	 * List of controls that should be drawn manually, or null when the tag holds no <code>ControlHost</code>.
	 */
	ArrayList<LayoutDrawable> getDrawables()
	{
		ControlHost controlHost = null;
				
		if (this.getTag() != null && ((ViewTag)this.getTag()).getOwner() instanceof ControlHost)
			controlHost = (ControlHost)((ViewTag)this.getTag()).getOwner();

		if (controlHost != null)
			return controlHost.getDrawables(); 
		
		return null;
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		// Hosted controls are drawn after the layout's own content, so they appear on top of it.
		super.onDraw(canvas);
		
		ArrayList<LayoutDrawable> drawables = getDrawables();
		
		if (drawables != null && drawables.size() > 0)
		{
			// Draw all underlying controls.
			for (LayoutDrawable ctrl : drawables)
			{
				// Every drawable from the host is assumed to be a BaseControl.
				BaseControl bc = (BaseControl)ctrl;
				bc.drawControl(canvas);
			}
		}
	}
	
	/**
	 * Puts <b>null</b> to all controls and views contained in the tree.
	 */
	public void releaseElements()
	{
		ControlHandler handler = ViewUtils.getControlHandler(this);
		
		if (handler != null)
		{
			// Clears owner, border and layout-target links of each drawable and removes it from
			// ControlDataStore so the tree holds no references to it.
			handler.view = null;
			
			ArrayList<LayoutDrawable> drawables = getDrawables();
			
			if (drawables != null)
			{
				for (LayoutDrawable ctrl : drawables)
				{
					((ControlPlacement) ctrl.getControlPlacement()).owner = null;
					
					((DashedLineControl)ctrl).getBorder().listener = null;
					((DashedLineControl)ctrl).getBorder().placeable = null;
					
					ctrl.setLayoutTarget((LayoutTarget)null);
					
					ControlDataStore.getInstance().remove(((DashedLineControl)ctrl).getKey());
				}
				
				// Empties the host's own list, so later draws find nothing to paint.
				getDrawables().clear();
			}
		}
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		
		// Gaining focus on the layout itself always hides the soft keyboard.
		if (gainFocus)
		{
			InputMethodManager imm = (InputMethodManager) CoreApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getApplicationWindowToken(), 0);
		}
	}

	/**
	 * Observer callback: any notification redraws the view through updateView.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		updateView();
	}
	
	/**
	 * Puts the wrapper (a scroll view) in the place of the current container view in its parent,
	 * and the container view into the wrapper at its own size; the wrapper becomes the container.
	 */
	protected void wrapContainer(ViewGroup wrapper)
	{
		View current = getContainerView();
		ViewGroup parent = current.getParent() instanceof ViewGroup ? (ViewGroup) current.getParent() : null;
		ViewGroup.LayoutParams params = current.getLayoutParams();
		int index = parent != null ? parent.indexOfChild(current) : -1;
		if (parent != null)
			parent.removeView(current);
		wrapper.addView(current, wrapLayoutParams(params));
		if (parent != null && params != null)
			parent.addView(wrapper, index, params);
		setContainerView(wrapper);
	}

	/**
	 * Removes the wrappers: this layout takes the place of the container view in its parent again.
	 */
	protected void unwrapContainer()
	{
		View container = getContainerView();
		if (container == this)
			return;
		ViewGroup parent = container.getParent() instanceof ViewGroup ? (ViewGroup) container.getParent() : null;
		ViewGroup.LayoutParams params = container.getLayoutParams();
		int index = parent != null ? parent.indexOfChild(container) : -1;
		if (parent != null)
			parent.removeView(container);
		if (getParent() instanceof ViewGroup)
			((ViewGroup) getParent()).removeView(this);
		setContainerView(this);
		if (parent != null && params != null)
			parent.addView(this, index, params);
	}

	/**
	 * Wraps the container in a vertical scroll view, once.
	 */
	protected void addVerticalScroll()
	{
		if (getContainerView() instanceof ScrollView)
			return;

		Logger.getInstance().debug(getClass().getSimpleName() + "::prepareView  add vertical scroll on: " + this);
		ScrollView sw = new MgVerticalScroll(getContext());
		applyScrollViewFill(sw);
		wrapContainer(sw);
	}

	/**
	 * Wraps the container in a horizontal scroll view, once; inside a vertical one it goes between
	 * that and this layout.
	 */
	protected void addHorizontalScroll()
	{
		if (getContainerView() instanceof HorizontalScrollView)
			return;
		if ((getContainerView() instanceof ScrollView) && (getContainerView().getChildAt(0) instanceof HorizontalScrollView))
			return;

		Logger.getInstance().debug(getClass().getSimpleName() + "::refreshView  add horizontal scroll on: " + this);
		HorizontalScrollView hs = new MgHorizontalScroll(getContext());
		applyScrollViewFill(hs);
		if (getContainerView() instanceof ScrollView) {
			ViewGroup.LayoutParams params = getLayoutParams();
			getContainerView().removeView(this);
			hs.addView(this, wrapLayoutParams(params));
			getContainerView().addView(hs);
		} else {
			wrapContainer(hs);
		}
	}

	/**
	 * This layout measures itself at its layout size in pixels (see onMeasure), so inside a
	 * wrapper it keeps the size it had.
	 */
	protected FrameLayout.LayoutParams wrapLayoutParams(ViewGroup.LayoutParams params)
	{
		int width = params != null && params.width >= 0 ? params.width : Math.max(getWidth(), 0);
		int height = params != null && params.height >= 0 ? params.height : Math.max(getHeight(), 0);
		return new FrameLayout.LayoutParams(width, height);
	}

	abstract public void prepareView();
	abstract public void updateView();
	abstract public void refreshView();
	abstract protected void onContainerChanged();
	
	@Override
	protected boolean onRequestFocusInDescendants (int direction, Rect previouslyFocusedRect)
	{
		// Report focus as taken without passing the request on to the descendants.
		return true;
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		super.setLayoutParams(params);
		if (this.getWallpaper() != null)
		{
			// Keeps the wallpaper the same size as the layout.
			this.getWallpaper().setLayoutParams( new LayoutParams(params.width, params.height));
		}
	}
	
	/**
	 * Removes fading edges and stretches the content to fill a vertical or horizontal scroll host.
	 */
	protected void applyScrollViewFill(Object hostControl) {
        if (hostControl instanceof ScrollView) {
            ScrollView hostView = (ScrollView) hostControl;
            hostView.setFadingEdgeLength(0);
            hostView.setFillViewport(true);
        } else if (hostControl instanceof HorizontalScrollView) {
            HorizontalScrollView hostView = (HorizontalScrollView) hostControl;
            hostView.setFadingEdgeLength(0);
            hostView.setFillViewport(true);
        }
    }
	
	/**
	 * Ignores the parent's measure specs and always measures at exactly the layout params size, so
	 * width and height must be pixel values rather than MATCH_PARENT or WRAP_CONTENT.
	 */
	@Override
	protected void onMeasure(int mox, int moy){
		super.onMeasure(MeasureSpec.makeMeasureSpec(this.getLayoutParams().width,MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(this.getLayoutParams().height,MeasureSpec.EXACTLY));
	}
}
