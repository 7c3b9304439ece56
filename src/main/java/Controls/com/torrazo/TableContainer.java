/*
 * Adds the handler's editor, enabled state, selection and dirty rows to the row items' view of a
 * table; rows passed to addDirtyIndex are drawn again at the next flush.
 */
package Controls.com.torrazo;

import com.torrazo.controls.EditableComponent;

/**
 * A table handler as its container view and its editors see it: the layout of the table, its
 * editor, the rows it must draw again and its visible rows.
 */
public interface TableContainer extends TableLayout {

	/**
	 * Distributor that shares the width of the table among its columns.
	 */
	ControlSpaceDistributor getLayoutHelper();

	/**
	 * Both names give the same distributor, so an implementor need only give getLayoutHelper.
	 */
	@Override
	default ControlSpaceDistributor getDistributor() {
		return getLayoutHelper();
	}

	/**
	 * Editor that is placed in the current cell, or null.
	 */
	EditableComponent getEditor();

	boolean isEnabled();

	/**
	 * Marks a row to be drawn again at the next flush.
	 */
	void addDirtyIndex(int index);

	int getVisibleCount();

	/**
	 * Row of the selection counted from the first visible row.
	 */
	int getSelectedOffset();

	void setCurrentIndex(int index);

	/**
	 * Releases the views and data of the table.
	 */
	void release();
}
