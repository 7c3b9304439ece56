/*
 * Lets the caller switch a control's own disabled display on or off.
 */
package Controls.com.torrazo.support;

/**
 * A control that shows its disabled state by itself (for example with a greyed background).
 */
public interface EnableAware {

	void setDisabled(boolean disabled);
}
