/*
 * Converts between packed ARGB ints and MgColor channel by channel, and reads the plain background
 * color of a view.
 */
package Controls.com.torrazo.support;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torrazo.unipaas.env.MgColor;

/**
 * Conversions between packed Android colors and {@link MgColor}, shared by the background
 * helpers of this package.
 */
final class ColorValues {

	private ColorValues() {
	}

	static MgColor toMgColor(int color) {
		// The MgColor made here is marked UNDEFINED as its system color, whatever the channels
		// hold.
		return new MgColor(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color),
				MgColor.SystemColor.UNDEFINED, false);
	}

	static int toInt(MgColor color) {
		return Color.argb(color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Color of the plain background of a view, or null when the view has another background.
	 */
	static MgColor backgroundOf(Object target) {
		// Only a ColorDrawable holds a single color to read; a gradient, an image, no background
		// at all, or a target that is not a View gives null.
		if (target instanceof View) {
			Drawable background = ((View) target).getBackground();
			if (background instanceof ColorDrawable)
				return toMgColor(((ColorDrawable) background).getColor());
		}
		return null;
	}
}
