package Controls.com.torrazo;

import android.graphics.Rect;

import com.torrazo.controls.ColumnBase;
import com.torrazo.controls.TableControl;

import java.util.ArrayList;

/**
 * Distributes added or removed width among the visible columns of a table.
 */
public class ControlSpaceDistributor {

	int cursor; // index of the column that takes the next leftover pixel; kept
	// between calls

	public ControlSpaceDistributor(int totalColumns) {
		// Leftover pixels are handed out starting from the last column and moving toward the
		// first.
		cursor = totalColumns - 1;
	}

	protected void prepareLayout(TableControl tableControl, Rect screenDimensions) {
	}

	/**
	 * Adds or removes width across the visible columns and applies the new
	 * sizes.
	 * 
	 * @param table
	 *            our GUI control
	 * @param columns
	 *            all table columns
	 * @param extend
	 *            pixels to add (positive) or remove (negative)
	 * @param screenDimensions
	 *            current screen dimension
	 * @param freezeStart
	 *            columns up to this index are set while layout updates are
	 *            enabled
	 */
	public void distributeSpace(TableControl table, ArrayList<ColumnBase> columns, int freezeEnd, int extend,
			Rect screenDimensions, boolean rtl, int freezeStart) {

		int viewportWidth = table.getWidth();
		int currentWidth = table.getWidth();

		// number of visible columns that can be extended/shrunk
		int variableColumnsCount = 0;

		for (int colIndex = 0; colIndex < columns.size(); colIndex++) {
			ColumnBase col = columns.get(colIndex);

			if (!col.isVisible())
				continue; // count only visible columns
			if (extend > 0 || col.getCurrentWidth() != 0) // zero-width col can be extended only
				// when we extend columns
				variableColumnsCount++;

		}
		if (extend >= 0) {
			prepareLayout(table, screenDimensions);
		}
		if (extend != 0 && variableColumnsCount != 0) {
			// Integer division truncates toward zero, so the per-column share keeps the sign of
			// extend; for example, extend -10 over 3 columns gives -3 each with 1 pixel left over.
			int extWidth = extend / variableColumnsCount;
			// pixels left over after the even split
			int remainingWidth = Math.abs(extend) - Math.abs(extWidth) * variableColumnsCount;
			int remainingDiff = 0;
			int leftWidthSum = 0; // shrink amount not yet absorbed by the
			// previous columns
			boolean reachedLimit = false;

			for (int colIndex = columns.size() - 1; colIndex >= 0; colIndex--) {
				// take column in ORDER, beginning from last
				ColumnBase col = columns.get(colIndex);
				int colWidth = col.getCurrentWidth();

				// zero-width columns are left alone when shrinking
				if (!col.isVisible() || (extWidth < 0 && colWidth == 0))
					continue;
				if (extWidth < 0) {
					// column too small to absorb the shrink: set it to 0 and
					// carry the rest over to the next columns
					if (colWidth < Math.abs(extWidth) + Math.abs(leftWidthSum) // too
							// small
							&& colWidth > 0) {
						// Both terms are negative or zero, so this builds up the shortfall; for
						// example, a 2-pixel column asked for -3 adds -1.
						leftWidthSum += extWidth + colWidth; // amount still to
						// shrink
						col.setCurrentWidth(0, false);
						reachedLimit = true;
						continue;
					}
				}
				// Any carried shortfall is charged to this column together with its own share, and
				// the result is clamped at zero.
				col.setCurrentWidth(Math.max(0, colWidth + extWidth + leftWidthSum), false);
				leftWidthSum = 0;
				reachedLimit = false;
			}

			// The loop ended on a column that was zeroed, so some shrink is still owed; take it
			// from the trailing visible columns with width left.
			if (reachedLimit) {
				for (int colIndex = columns.size() - 1; colIndex >= 0; colIndex--) {
					ColumnBase col = columns.get(colIndex);
					int colWidth = col.getCurrentWidth();
					if (leftWidthSum < 0 && // take the leftover shrink from
							// the last columns
							col.isVisible() && colWidth > 0) {
						if (colWidth < Math.abs(leftWidthSum)) {
							col.setCurrentWidth(0, false);

							leftWidthSum = colWidth + leftWidthSum;
						} else {
							col.setCurrentWidth(colWidth + leftWidthSum, false);

							leftWidthSum = 0;
						}
					}
				}
			}
			int colNumber = 0;
			// distribute remaining left width across all cols
			while ((remainingWidth > 0) && colNumber < columns.size()) {
				ColumnBase col = columns
						.get(cursor);
				if (!col.isVisible()) {
					if (--cursor < 0) {
						cursor = columns.size() - 1;
					}
					colNumber++;
					continue;
				}
				int colWidth = col.getCurrentWidth();

				if (extend > 0 || (extend < 0 && colWidth > 0)) {
					// Widened to long so the multiplication by the sign cannot overflow before the
					// result is cast back to int.
					long delta = remainingWidth;
					// when shrinking, take no more than the column's width
					if (extend < 0) {
						delta = Math.min(delta, colWidth);
					}
					col.setCurrentWidth((int) ((long) colWidth + (long) (extend > 0 ? 1 : -1)
							* delta), false);
					remainingWidth -= delta;
				}

				if (--cursor < 0) {
					cursor = columns.size() - 1;
				}
				colNumber++;
			}

			// apply the final widths; columns up to freezeStart are set with
			// layout updates enabled
			table.updateEnabled = false;

			// Widths so far were stored with false; this pass applies them for real, enabling
			// table updates only around columns at or before freezeStart.
			for (int colIndex = 0; colIndex < columns.size(); ++colIndex) {
				ColumnBase col = columns.get(colIndex);
				if (!col.isVisible()) {
					continue;
				}
				if (colIndex <= freezeStart) {
					table.updateEnabled = true;
				}

				col.setCurrentWidth(col.getCurrentWidth(), true);

				if (colIndex <= freezeStart) {
					table.updateEnabled = false;
				}
			}

			if (table.layoutPending) {
				table.applyPendingLayout();
			}
			// when shrinking, prepare layout after the widths are applied
			if (extend < 0) {
				prepareLayout(table, screenDimensions);
			}
			table.updateColumnsLayout(0);

			table.updateEnabled = true;

			table.refresh();
		}
	}

	/**
	 * Summarize all visible columns width
	 * 
	 * @param skipFixed
	 *            when negative, zero-width columns are skipped
	 * @return the sum, or -1 if no column was counted
	 */
	public int sumVisibleSizes(int skipFixed, ArrayList<ColumnBase> columns) {
		int sumWidth = 0; // sum of all column width, with column != 0
		boolean found = false;

		for (int colIndex = 0; colIndex < columns.size(); ++colIndex) {
			ColumnBase col = columns.get(colIndex);
			// Because skipFixed is only compared with zero, a negative value leaves zero-width
			// columns out of both the sum and the found check.
			if (!col.isVisible() || (skipFixed < 0 && col.getCurrentWidth() == 0))
				continue;

			found = true;
			sumWidth += col.getCurrentWidth();
		}

		return !found ? -1 : sumWidth;
	}

	/**
	 * Returns viewportWidth, or 0 if no visible column is counted.
	 */
	public int resolveExtent(int viewportWidth, ArrayList<ColumnBase> columns) {
		return sumVisibleSizes(viewportWidth, columns) == -1 ? 0 : viewportWidth;
	}
}
