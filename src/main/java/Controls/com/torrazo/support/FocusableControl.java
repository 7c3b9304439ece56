/*
 * Gives focus and editing to a control as one unit.
 */
package Controls.com.torrazo.support;

/**
 * A control that takes the focus as a whole rather than through one child view.
 */
public interface FocusableControl {

	/**
	 * Shows the control as focused or not.
	 */
	void setFocused(boolean focused);

	/**
	 * Starts or ends editing in the control; ending it takes the focus away.
	 */
	default void setEditing(boolean editing) {
		// By default editing and focus are one flag.
		setFocused(editing);
	}
}
