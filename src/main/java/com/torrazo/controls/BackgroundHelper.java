/*
 * Keeps a view's own color, default color, disabled state and edit flag, and repaints the view
 * whenever one of the first three changes. applyBackground prefers the own color to the default,
 * falls back to the background saved by init when neither is set or the chosen color is custom,
 * and halves the alpha while the view is disabled.
 */
package com.torrazo.controls;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torrazo.unipaas.env.MgColor;

/**
 * Background and edit flag of a view that cannot take them itself (a switch): the view hands the
 * calls on to its helper. The view shows its own color if it has one, else the default color,
 * else the background it was created with; a disabled view shows its color at half opacity.
 */
public class BackgroundHelper {

	private final View view;
	private Drawable originalBackground;
	private MgColor background;
	private MgColor defaultBackground;
	private boolean disabled;
	private boolean editFlag;

	public BackgroundHelper(View view) {
		this.view = view;
	}

	/**
	 * Keeps the background the view was created with; call it before any other method.
	 */
	public void init() {
		originalBackground = view.getBackground();
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
		applyBackground();
	}

	public void setMgBackground(MgColor color) {
		background = color;
		applyBackground();
	}

	public MgColor getMgBackground() {
		return background;
	}

	public void setDefaultBackground(MgColor color) {
		defaultBackground = color;
		// The default shows only when there is no own color, so otherwise there is nothing to
		// repaint.
		if (background == null)
			applyBackground();
	}

	/**
	 * Drops the view's own color: the default color (or the original background) shows again.
	 */
	public void restoreDefaultBackground() {
		background = null;
		applyBackground();
	}

	public boolean isEditFlag() {
		return editFlag;
	}

	public void setEditFlag(boolean editFlag) {
		this.editFlag = editFlag;
		// The view works out its drawable state again after the flag changes.
		view.refreshDrawableState();
	}

	/**
	 * @return the drawable the view shows as its background
	 */
	public Drawable getBackgroundDrawable() {
		return view.getBackground();
	}

	private void applyBackground() {
		MgColor color = background != null ? background : defaultBackground;
		if (color == null || color.isCustom()) {
			// If init never ran this passes null, which clears the view's background.
			view.setBackgroundDrawable(originalBackground);
			return;
		}
		// Integer halving, e.g. alpha 255 becomes 127 and alpha 1 becomes 0.
		int alpha = disabled ? color.getAlpha() / 2 : color.getAlpha();
		view.setBackgroundDrawable(new ColorDrawable(Color.argb(alpha, color.getRed(), color.getGreen(), color.getBlue())));
	}
}
