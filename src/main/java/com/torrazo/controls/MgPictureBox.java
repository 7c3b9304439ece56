/*
 * An image view that scales its image, keeping its aspect ratio, to fit the control and centres
 * it. It never takes focus, and it keeps its starting background. When its size changes it has its
 * background redrawn at the new size.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageView;

import Controls.com.torrazo.support.BackgroundAware;

import com.torrazo.unipaas.gui.low.ViewTag;
import com.torrazo.unipaas.gui.low.ViewUtils;

/**
 * Shows the image of an image control, fitted into the control's bounds (the image style can
 * change how). It takes no focus of its own.
 */
public class MgPictureBox extends AppCompatImageView implements BackgroundAware, IMagicControl {

	/**
	 * Captured in the constructor, before any style is applied, and returned unchanged by
	 * getOriginalBackground.
	 */
	private final Drawable originalBackground;

	public MgPictureBox(Context context) {
		super(context);
		originalBackground = getBackground();
		setScaleType(ScaleType.FIT_CENTER);
		setFocusable(false);
	}

	@Override
	public void setAccessibilityText(String text) {
		setContentDescription(text);
	}

	@Override
	public String getAccessibilityText() {
		return getContentDescription() != null ? getContentDescription().toString() : null;
	}

	@Override
	public Drawable getOriginalBackground() {
		return originalBackground;
	}

	// the image is loaded at the size the view gets
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a real size and a view carrying a ViewTag trigger the update; a zero width or
		// height while the view is being laid out is skipped.
		if (w > 0 && h > 0 && getTag() instanceof ViewTag)
			ViewUtils.updateBackground(this, false, w, h);
	}
}
