/*
 * Button that keeps its theme background from construction so that a custom colour can restore it,
 * and paints any other colour as a StateListDrawable with a darker pressed state. Its text can be
 * hidden by drawing it transparent. While the text is hidden, both setTextColor overloads store
 * the colour instead of applying it, and showing the text again applies the last stored colours.
 */
package com.torrazo.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.appcompat.widget.AppCompatButton;

import com.prirara.java.elemnts.ImageList;
import com.torrazo.unipaas.env.MgColor;

import Controls.com.torrazo.support.BackgroundAware;
import Controls.com.torrazo.support.IBackgroundDrawable;

/**
 * A push button. A button whose control color is the theme's keeps the theme's button look until
 * a color is given; an image button shows the images of its image list and may hide its text
 * (the text stays the button's value).
 */
public class MgButton extends AppCompatButton implements BackgroundAware, IBackgroundDrawable, IMagicControl {

	/** the images of an image button: normal, pressed, disabled, focused... */
	public ImageList imageList;

	private final boolean themed;
	private final Drawable originalBackground;
	private MgColor backColor;
	// false (shown) already while the super constructor sets the theme's text colour
	private boolean textHidden;
	private ColorStateList visibleTextColors;

	/**
	 * @param context the activity
	 * @param themed the button's color is the theme's, so it keeps the theme's background
	 */
	public MgButton(Context context, boolean themed) {
		super(context);
		this.themed = themed;
		// Captured once, right after the super constructor and before any colour is applied.
		this.originalBackground = getBackground();
		// The text keeps the case it was given instead of the button style's capitals.
		setAllCaps(false);
	}

	public boolean isThemed() {
		return themed;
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
	 * Shows or hides the text; a hidden text is drawn transparent, so the button keeps it as its
	 * value and its size.
	 */
	public void setTextVisible(boolean visible) {
		// Returns early when nothing would change: asked to show text that is shown, or to hide
		// text that is hidden.
		if (visible != textHidden)
			return;
		textHidden = !visible;
		if (!visible) {
			// The current colours are saved before the text goes transparent, so showing it later
			// restores them.
			visibleTextColors = getTextColors();
			super.setTextColor(Color.TRANSPARENT);
		} else if (visibleTextColors != null) {
			super.setTextColor(visibleTextColors);
		}
	}

	public boolean isTextVisible() {
		return !textHidden;
	}

	@Override
	public void setTextColor(int color) {
		// Hidden text stays transparent; the new colour is only remembered for when the text is
		// shown again.
		if (!textHidden)
			super.setTextColor(color);
		else
			visibleTextColors = ColorStateList.valueOf(color);
	}

	@Override
	public void setTextColor(ColorStateList colors) {
		if (!textHidden)
			super.setTextColor(colors);
		else
			visibleTextColors = colors;
	}

	public MgColor getBackColor() {
		return backColor;
	}

	/**
	 * Paints the button with the given color (darker while pressed); a custom (theme) color gives
	 * the button the theme's background back.
	 */
	public void setBackColor(MgColor color) {
		if (color == null)
			return;
		backColor = color;
		if (color.isCustom()) {
			setBackgroundDrawable(originalBackground);
			return;
		}
		int normal = Color.argb(color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue());
		// The pressed colour scales each channel to three quarters, so red 200 becomes 150; that
		// darker colour also draws the one pixel border of both states, with a corner radius of 2.
		int pressed = Color.argb(color.getAlpha(), color.getRed() * 3 / 4, color.getGreen() * 3 / 4, color.getBlue() * 3 / 4);
		StateListDrawable states = new StateListDrawable();
		// The pressed state is added first because a StateListDrawable uses the first state that
		// matches, and the empty state set added next matches every state.
		states.addState(new int[] { android.R.attr.state_pressed },
				new CustomBackgroundDrawable(pressed, color.getAlpha(), pressed, 2, 1, this));
		states.addState(new int[] {}, new CustomBackgroundDrawable(normal, color.getAlpha(), pressed, 2, 1, this));
		setBackgroundDrawable(states);
	}

	@Override
	public void setBackgroundColor(MgColor color) {
		setBackColor(color);
	}

	@Override
	public MgColor getBackgroundColor() {
		return getBackColor();
	}

	@Override
	public Drawable getOriginalBackground() {
		return originalBackground;
	}
}
