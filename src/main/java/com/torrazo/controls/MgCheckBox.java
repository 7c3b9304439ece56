/*
 * Check box that remembers its theme background from construction and the last colour it was
 * given: a custom colour restores that background, and any other colour replaces it with a plain
 * ColorDrawable. The content description serves as its accessibility text.
 */
package com.torrazo.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.torrazo.unipaas.env.MgColor;

import Controls.com.torrazo.support.BackgroundAware;
import Controls.com.torrazo.support.IBackgroundDrawable;

/**
 * A check box with its text. Its checked state is the control's value.
 */
public class MgCheckBox extends AppCompatCheckBox implements BackgroundAware, IBackgroundDrawable, IMagicControl {

	private final Drawable originalBackground;
	private MgColor backgroundColor;

	public MgCheckBox(Context context) {
		super(context);
		// Taken before any colour is set, so it holds the theme's own background.
		originalBackground = getBackground();
	}

	@Override
	public void setAccessibilityText(String text) {
		setContentDescription(text);
	}

	@Override
	public String getAccessibilityText() {
		return getContentDescription() != null ? getContentDescription().toString() : null;
	}

	/**
	 * Paints the check box with the given color; a custom (theme) color gives it the theme's
	 * background back.
	 */
	@Override
	public void setBackgroundColor(MgColor color) {
		if (color == null)
			return;
		backgroundColor = color;
		if (color.isCustom())
			setBackgroundDrawable(originalBackground);
		else
			setBackgroundDrawable(new ColorDrawable(Color.argb(color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue())));
	}

	@Override
	public MgColor getBackgroundColor() {
		return backgroundColor;
	}

	@Override
	public Drawable getOriginalBackground() {
		return originalBackground;
	}
}
