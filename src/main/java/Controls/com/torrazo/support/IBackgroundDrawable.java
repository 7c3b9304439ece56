/*
 * Gives a control a fill color and background handling through default methods that fall back on
 * the control's View when it is one. The four setters call one another in a ring (setColor,
 * setFillColor, setMgBackground, setBackgroundColor, then setColor again), while the chain of
 * getters ends in the plain color of the view's background.
 */
package Controls.com.torrazo.support;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.torrazo.unipaas.env.MgColor;

/**
 * A control whose background is drawn from a fill color that the model sets.
 * <p>
 * Implementors name the fill color setColor, setFillColor, setMgBackground or
 * setBackgroundColor; each one gives one of them and the others hand on to it. The getters hand
 * on in the same way and end with the plain color of the view's background.
 */
public interface IBackgroundDrawable {

	default void setColor(MgColor color) {
		setFillColor(color);
	}

	default void setFillColor(MgColor color) {
		setMgBackground(color);
	}

	default void setMgBackground(MgColor color) {
		setBackgroundColor(color);
	}

	default void setBackgroundColor(MgColor color) {
		setColor(color);
	}

	default MgColor getColor() {
		return getFillColor();
	}

	default MgColor getFillColor() {
		return getMgBackground();
	}

	default MgColor getMgBackground() {
		return getBackgroundColor();
	}

	/**
	 * With no override the color is read back from the view: only a ColorDrawable background gives
	 * one, and anything else gives null.
	 */
	default MgColor getBackgroundColor() {
		return ColorValues.backgroundOf(this);
	}

	/**
	 * Color that the control falls back to; it becomes the fill color at once.
	 */
	default void setDefaultBackground(MgColor color) {
		setColor(color);
	}

	/**
	 * Drops the model's fill color and shows the control's own background again.
	 */
	default void restoreDefaultBackground() {
		// Nothing happens unless the control is both a View and BackgroundAware.
		if (this instanceof BackgroundAware && this instanceof View)
			((View) this).setBackground(((BackgroundAware) this).getOriginalBackground());
	}

	/**
	 * The drawable that shows the background.
	 */
	default Drawable getBackgroundDrawable() {
		return this instanceof View ? ((View) this).getBackground() : null;
	}

	/**
	 * Border color of the control; a control without a border of its own repaints with it.
	 */
	default void setBorderColor(MgColor color) {
		// A null color is ignored; the default keeps no color and only redraws.
		if (color != null)
			refreshColors();
	}

	/**
	 * Draws the control again with its current colors.
	 */
	default void refreshColors() {
		if (this instanceof View) {
			((View) this).refreshDrawableState();
			((View) this).invalidate();
		}
	}
}
