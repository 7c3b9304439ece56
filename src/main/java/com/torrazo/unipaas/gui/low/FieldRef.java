package com.torrazo.unipaas.gui.low;

import com.prirara.java.elemnts.Bounds;
import com.torrazo.view.ComponentOwner;

import Controls.com.torrazo.CoordinateTranslator;
import Controls.com.torrazo.PlacementItem;

/**
 * Places a control of a table row. Coordinates are translated by the bounds of the
 * cell that holds the control in the owning {@link AbstractTableHandler} and by the
 * table's scroll offset.
 */
public class FieldRef
		extends PlacementItem implements CoordinateTranslator, ComponentOwner {

	/**
	 * The container must be an AbstractTableHandler, because createBounds casts it to read cell
	 * bounds.
	 */
	public FieldRef(final AbstractTableHandler container, final BaseControl control,
			final int position) {
		super(container, control, position);
	}

	public TableColumn updateAnchorOffset() {
		return (TableColumn) container.getStyleProvider().findById(getItemIndex());
	}

	public int setItemIndex(final int x) {
		// Adds the left edge of this item's cell in its row; for a cell at x 120, an input of 5
		// gives 125.
		return x + createBounds(getItemIndex(), getRowIndex()).getX();
	}

	/**
	 * Adds the left edge of this item's cell to x (the same as setItemIndex).
	 */
	public int adjustX(final int x) {
		return setItemIndex(x);
	}

	/**
	 * Column of the table that the item stands in.
	 */
	public int getColumnIndex() {
		return getItemIndex();
	}

	public int getIndex() {
		return getItemIndex();
	}

	public int reduceByScrollOffset(final int y) {
		return y - container.getScrollOffset();
	}

	public int offsetY(final int y) {
		// Adds the top edge of this item's cell in its row; for a cell at y 40, an input of 3
		// gives 43.
		return y + createBounds(getItemIndex(), getRowIndex()).getY();
	}

	@Override
	public Bounds computeBounds(final Bounds bounds) {
		final Bounds itemBounds = new Bounds(0, 0, 0, 0);
		if (control instanceof DashedLineControl) {
			// Dashed lines take their bounds from their line helper, not from the cell.
			return new Bounds(((DashedLineControl) control).getLineHelper().getBounds());
		}

		return super.computeBounds(bounds);
	}

	@Override
	protected Bounds createBounds(final int column, final int row) {
		return ((AbstractTableHandler) container).getCellBounds(column, row);
	}

	@Override
	protected int computeYStart(final Bounds parentBounds) {
		return super.computeYStart(parentBounds);
	}

}
