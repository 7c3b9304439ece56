package Controls.com.torrazo;

/**
 * Translates coordinates of an item of a table row into coordinates of the table: by the cell
 * that holds the item and by the table's scroll offset.
 */
public interface CoordinateTranslator {

	/**
	 * Adds the left edge of the item's cell to x.
	 */
	int setItemIndex(int x);

	/**
	 * Adds the top edge of the item's cell to y.
	 */
	int offsetY(int y);

	/**
	 * Takes the table's scroll offset from y.
	 */
	int reduceByScrollOffset(int y);
}
