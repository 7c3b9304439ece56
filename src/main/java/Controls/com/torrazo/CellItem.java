package Controls.com.torrazo;

/**
 * A cell of a table row.
 */
public interface CellItem {

	/**
	 * Shows the cell as part of the activated (current) row or not.
	 */
	void setActivated(boolean activated);
}
