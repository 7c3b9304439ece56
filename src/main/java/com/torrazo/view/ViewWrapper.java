package com.torrazo.view;

import android.view.View;

/**
 * Pairs a view with the anchor view that carries its layout and style; release() drops the view
 * for good.
 */
public abstract class ViewWrapper {
	public ViewWrapper(View anchorView) {
		this.anchorView = anchorView;
	}
	
	public View getView() {
		return view;
	}
	
	public void setView(View view) {
		this.view = view;
	}
	public boolean isReleased() {
		return released;
	}
	/**
	 * the element that holds the element's style properties<posn, size, backgroundColor,...>.
	 * this can be the view itself or the view's parent 
	 */
	protected View anchorView;
	/**
	 * the branded view
	 */
	protected View view;
	
	/**
	 * true if the view has been released by the application
	 */
	private boolean released;


	
	
	/**
	 * Does nothing once the view is gone or released; both checks return before any work.
	 */
	public void refreshState() {
		
		if (getView() == null)
			return;
		if (isReleased()) 
			return;
	
	}
	
	/**
	 * Clears the view and marks the wrapper released even when no view was set; released never
	 * resets.
	 */
	public void release() {
		
		if( view != null)
		{
			view = null;

		}
		released = true;
	}
	

}
