/*
 * Gives and sets the style number that a control is drawn in.
 */
package Controls.com.torrazo.support;

/**
 * A control drawn in one of several styles; setting the style again applies it again, for
 * example after the enabled state changed.
 */
public interface StyledControl {

	int getStyle();

	void setStyle(int style);
}
