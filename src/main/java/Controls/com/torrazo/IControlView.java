package Controls.com.torrazo;

/**
 * A control shown in a table row; the rows of a table hold these.
 */
public interface IControlView extends CellItem {

	/**
	 * Row of the table the control stands on.
	 */
	int getLine();
}
