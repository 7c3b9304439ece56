/*
 * A SwipeRefreshLayout that stays disabled unless setMagicEnabled(true) has been called, because
 * setEnabled enables it only when both flags are true.
 */
package com.torrazo.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MgSwipeRefreshLayout extends SwipeRefreshLayout {

	private boolean magicEnabled = false;
	
	public MgSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean getMagicEnabled() {
		return magicEnabled;
	}

	public void setMagicEnabled(boolean magicEnabled) {
		this.magicEnabled = magicEnabled;
	}

	/**
	 * setMagicEnabled does not re-apply the state, so setEnabled has to be called again after the
	 * flag changes.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled && magicEnabled);
	}
}
