/*
 * Answers a row item's questions about its table: its columns and direction, the base offset, row
 * spacing and scroll offset that the item's position is worked from, and the distributor of the
 * column widths.
 */
package Controls.com.torrazo;

/**
 * The layout of a table, as the items of its rows see it: its columns, the direction it is laid
 * out in, the offsets of its rows and the distributor that shares its width among the columns.
 */
public interface TableLayout {

	/**
	 * Columns of the table.
	 */
	ControlList getControlList();

	/**
	 * Columns of the table, as the styles of their cells are taken from them.
	 */
	default ControlList getStyleProvider() {
		// By default the columns serve as the style provider too, so cell styles come from the
		// same list unless an implementor overrides this.
		return getControlList();
	}

	/**
	 * True when the table is laid out from right to left.
	 */
	boolean isReversed();

	/**
	 * Tells the table that a row must be drawn again.
	 */
	void notifyItemChanged(int row);

	/**
	 * Offset that the positions of the rows are counted from.
	 */
	int getBaseOffset();

	/**
	 * Height of a row, that the vertical placement of an item is a share of.
	 */
	int getSpacing();

	/**
	 * Vertical scroll offset of the table.
	 */
	int getScrollOffset();

	/**
	 * Distributor that shares the width of the table among its columns.
	 */
	ControlSpaceDistributor getDistributor();
}
