package Controls.com.torrazo;

/**
 * Receives the changes of a placed control: a change of one of its values, and whether its
 * layout must be worked out again.
 */
public interface ControlListener {

	/**
	 * A value of the control was set; changed is true only when the value differs.
	 */
	void onChanged(boolean changed);

	/**
	 * Marks the control's layout as stale (true) or as up to date (false).
	 */
	void setDirty(boolean dirty);
}
