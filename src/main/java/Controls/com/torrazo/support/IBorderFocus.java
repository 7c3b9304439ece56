/*
 * Describes the border a control draws while it has the focus: its width, and its color, which can
 * be reached under two pairs of names.
 */
package Controls.com.torrazo.support;

import com.torrazo.unipaas.env.MgColor;

/**
 * A control that draws a border of its own while it has the focus.
 * <p>
 * The focus border color is named getBorderFocusColor/setBorderFocusColor by some implementors
 * and getFocusBorderColor/setFocusBorderColor by others; each gives one pair and the other pair
 * hands on to it.
 */
public interface IBorderFocus {

	int BorderFocusWidth();

	void setBorderFocusWidth(int width);

	/**
	 * Each getter and each setter calls its twin, so overriding one of each pair is enough for
	 * both names to work.
	 */
	default MgColor getBorderFocusColor() {
		return getFocusBorderColor();
	}

	default MgColor getFocusBorderColor() {
		return getBorderFocusColor();
	}

	default void setBorderFocusColor(MgColor color) {
		setFocusBorderColor(color);
	}

	default void setFocusBorderColor(MgColor color) {
		setBorderFocusColor(color);
	}
}
