/*
 * Describes an item in a table row by its offsets and height within the row;
 * LayoutTarget.resolvePlacement asks getPlacementValue of any target that is also a Sizeable.
 */
package Controls.com.torrazo;

/**
 * An item laid out in the rows of a table: offsets and height inside its row, and the pixels
 * that its placement takes from the column it stands in.
 */
public interface Sizeable {

	/**
	 * Tells the table that the item's row must be drawn again.
	 */
	void notifyRow(boolean safe);

	void requestRefresh(boolean safe);

	int getXOffset();

	void setXOffset(int value);

	int getYOffset();

	void setYOffset(int value);

	int getLeftPosition();

	void setLeftPosition(int value);

	int getHeightValue();

	void setHeightValue(int value);

	int getPlacementValue(Placement.PlaceKind place);
}
