/*
 * Describes a control's own border by its visibility, color and width;
 * BackgroundAware.applyBackground rebuilds such a control through updateBackground.
 */
package Controls.com.torrazo.support;

import com.torrazo.unipaas.env.MgColor;

/**
 * A control with a border of its own: visibility, color and width of the border.
 */
public interface IBorder {

	boolean BorderVisible();

	void setBorderVisible(boolean visible);

	MgColor BorderColor();

	void setBorderColor(MgColor color);

	int BorderWidth();

	void setBorderWidth(int width);

	/**
	 * Builds the background again from the border values. Implementors name it updateBackground
	 * or updateBorder; each one gives one of the two and the other hands on to it.
	 */
	default void updateBackground() {
		// The two defaults only call each other, so the one that is overridden does the work.
		updateBorder();
	}

	default void updateBorder() {
		updateBackground();
	}
}
