/*
 * Gives and sets the corner radius of a control's background.
 */
package Controls.com.torrazo.support;

/**
 * A control whose background has rounded corners.
 */
public interface ICornerRadius {

	int CornerRadius();

	void setCornerRadius(int radius);
}
