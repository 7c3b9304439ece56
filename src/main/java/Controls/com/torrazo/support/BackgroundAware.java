/*
 * Repaints a control's own background through default methods that choose their path by type: an
 * IBorder rebuilds from its border values, an IBackgroundDrawable takes the form color as its
 * fill, a TextView gives and takes its text color, and any other View is only colored or redrawn.
 * The gradient helper's onBackgroundChanged ends in applyBackground.
 */
package Controls.com.torrazo.support;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.torrazo.unipaas.env.MgColor;

/**
 * A control that paints its own background (colors, gradient, border) and keeps the background
 * it had before, so that the background can be applied again when one of its parts changes.
 * <p>
 * Implementors name some members differently; the alias pairs below join them.
 */
public interface BackgroundAware {

	/**
	 * The background the control had before its own one was applied.
	 */
	default Drawable getOriginalBackground() {
		// The default reads what the view shows at the moment of the call and keeps nothing
		// itself; a control that is not a View gives null.
		return this instanceof View ? ((View) this).getBackground() : null;
	}

	/**
	 * Drawable shown under the control's content when it has no border color of its own; the
	 * same as {@link #getOriginalBackground()} unless the control keeps a separate one.
	 */
	default Drawable getOverlayDrawable() {
		return getOriginalBackground();
	}

	/**
	 * Paints the background again from the control's current colors, gradient and border.
	 */
	default void applyBackground() {
		// An IBorder is checked first because it rebuilds from its border values; a plain View is
		// only invalidated, and anything else is left alone.
		if (this instanceof IBorder)
			((IBorder) this).updateBackground();
		else if (this instanceof View)
			((View) this).invalidate();
	}

	/**
	 * Called by the gradient helper when the gradient of the control changed.
	 */
	default void onBackgroundChanged() {
		applyBackground();
	}

	/**
	 * Background color of a form; other controls take it as their fill color.
	 */
	default void setFormBackgroundColor(MgColor color) {
		// A null color is ignored, so the color set before stays.
		if (color == null)
			return;
		if (this instanceof IBackgroundDrawable)
			((IBackgroundDrawable) this).setColor(color);
		else if (this instanceof View)
			((View) this).setBackgroundColor(ColorValues.toInt(color));
	}

	/**
	 * Text color of the control, or null when it shows no text.
	 */
	default MgColor getTextColor() {
		return this instanceof TextView ? ColorValues.toMgColor(((TextView) this).getCurrentTextColor()) : null;
	}

	default void setTextColorValue(MgColor color) {
		if (color != null && this instanceof TextView)
			((TextView) this).setTextColor(ColorValues.toInt(color));
	}
}
