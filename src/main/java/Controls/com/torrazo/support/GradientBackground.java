/*
 * Holds a gradient style and two colors for one target object and paints them onto it. The setters
 * store values and, once the gradient is complete, tell a BackgroundAware target to refresh.
 * applyBackground builds CustomBackgroundDrawable instances and installs them according to the
 * target's type. MgButton and BorderedControl targets get a state list, other views or BaseControl
 * get one drawable, and any other type gets nothing. applyBorder reuses applyBackground and then
 * adjusts the stroke width.
 */
package Controls.com.torrazo.support;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.torrazo.controls.CustomBackgroundDrawable;
import com.torrazo.controls.MgButton;
import com.torrazo.unipaas.env.MgColor;
import com.torrazo.unipaas.gui.GuiEnums.GradientStyle;
import com.torrazo.unipaas.gui.low.BaseControl;
import com.torrazo.unipaas.gui.low.ViewUtils;
import com.torrazo.unipaas.gui.low.BorderedControl;

public class GradientBackground {

	/**
	 * Starts at NONE, so hasGradient() is false until an orientation and a start color are set.
	 */
	GradientStyle orientation = GradientStyle.NONE;
	MgColor startColor = null;
	MgColor endColor = null;
	/**
	 * Checked with instanceof in applyBackground and notifyTarget, so any type may be stored here.
	 */
	Object target; // the object to which these gradients belong

	public GradientBackground(Object target) {
		this.target = target;
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	public GradientStyle getOrientation() {
		return orientation;
	}

	public void setOrientation(GradientStyle orientation) {
		this.orientation = orientation;
		// Only a complete gradient triggers a notification, so switching to NONE stores the value
		// without telling the target.
		if (hasGradient()) {
			notifyTarget(target); // notify that background was changed
		}
	}

	public MgColor getStartColor() {
		return startColor;
	}

	public MgColor getEndColor() {
		return endColor;
	}

	public void setColors(MgColor startColor, MgColor endColor) {
		this.startColor = startColor;
		this.endColor = endColor;

		if (hasGradient()) {
			notifyTarget(target);
		}
	}

	public boolean hasGradient() {
		// Requires three things: a style other than NONE, a start color, and a style that maps to
		// a drawable orientation. The end color is not checked here.
		return (GradientStyle.NONE != getOrientation() && null != getStartColor()
				&& null != GradientStyle.toOrientation(getOrientation()));
	}

	public void applyBackground(int cornerRadius, int alpha, int borderColor) {
		GradientDrawable.Orientation anOrientation = GradientStyle.toOrientation(getOrientation());
		MgColor startColor = getStartColor();
		MgColor endColor = getEndColor();
		// Color.rgb builds opaque colors, so transparency reaches the drawables only through the
		// alpha argument.
		int iStartColor = Color.rgb(startColor.getRed(), startColor.getGreen(), startColor.getBlue());
		int iEndColor = Color.rgb(endColor.getRed(), endColor.getGreen(), endColor.getBlue());

		if ((target instanceof MgButton) || (target instanceof BorderedControl)) {
			// The pressed and focused drawables swap the start and end colors, so the gradient
			// runs in reverse while touched or focused.
			StateListDrawable states = new StateListDrawable();

			// Pressed state
			states.addState(new int[] { android.R.attr.state_pressed }, new CustomBackgroundDrawable(iEndColor, iStartColor, anOrientation,
					cornerRadius, alpha, borderColor, target));

			// Focused state
			Drawable focusedBackground = new CustomBackgroundDrawable(iEndColor, iStartColor, anOrientation, cornerRadius, alpha, borderColor, target);
			states.addState(new int[] { android.R.attr.state_focused }, focusedBackground);

			// Default state
			Drawable defaultBackground = new CustomBackgroundDrawable(iStartColor, iEndColor, anOrientation, cornerRadius, alpha, borderColor, target);
			// StateListDrawable uses the first entry whose states match, and the empty set matches
			// everything, so the default must be added last.
			states.addState(new int[] {}, defaultBackground);

			// MgButton is tested first, so a target that is both types goes through
			// ViewUtils.setButtonBackground.
			if (target instanceof MgButton) {

				ViewUtils.setButtonBackground((MgButton) target, states);
			} else {
				((BorderedControl) target).setBackground(states);
			}
		} else if (target instanceof View) {
			ViewUtils.setBackgroundCompat((View) target, new CustomBackgroundDrawable(iStartColor, iEndColor, anOrientation, cornerRadius,
					alpha, borderColor, target));
		} else if (target instanceof BaseControl) {
			((BaseControl) target).setBackground(new CustomBackgroundDrawable(iStartColor, iEndColor, anOrientation, cornerRadius, alpha,
					borderColor, target));
		}
	}

	/**
	 * Applies the gradient with a border of the given color and width. Call it only when
	 * hasGradient() is true and an end color is set, as for applyBackground.
	 */
	public void applyBorder(int borderColor, int cornerRadius, int borderWidth) {
		// The alpha comes from the start color.
		applyBackground(cornerRadius, getStartColor().getAlpha(), borderColor);
		// The gradient drawables carry a one pixel border; another width is set on the drawable
		// the view shows.
		if (borderWidth != 1 && target instanceof View) {
			Drawable background = ((View) target).getBackground();
			// A StateListDrawable, as set for buttons and bordered controls, is not a
			// GradientDrawable, so their stroke stays unchanged. Negative widths are clamped to 0.
			if (background instanceof GradientDrawable)
				((GradientDrawable) background).setStroke(Math.max(0, borderWidth), borderColor);
		}
	}

	private void notifyTarget(Object target) {
		// Targets that do not implement BackgroundAware get no notification.
		if (target instanceof BackgroundAware) {
			((BackgroundAware) target).onBackgroundChanged();
		}
	}
}
