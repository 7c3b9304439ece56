/*
 * Wraps one TableHeaderItem view as a column's header item and passes text, font, alignment, sort
 * order and check value straight through to that view. Clicks on the view are reported to the
 * ColumnHeaderHandler singleton with this wrapper as the source, and the public tag is the link
 * from the wrapper back to its column.
 */
package com.torrazo.controls;

import android.view.View;

import com.prirara.java.elemnts.ContentAlignmentEnum;
import com.prirara.java.elemnts.Font;
import com.torrazo.core.R;
import com.torrazo.unipaas.gui.low.ColumnHeaderHandler;

/**
 * The header item of a table column: wraps the {@link TableHeaderItem} view shown in the table
 * header and passes its clicks to the column header handler. The tag is set by the column and
 * points back to it.
 */
public class Callback {

	public Object tag;

	private final TableHeaderItem view;

	public Callback(TableHeaderItem view) {
		this.view = view;
		// The anonymous listener needs the outer instance, and inside onClick this would name the
		// listener, so the wrapper is held in self.
		final Callback self = this;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColumnHeaderHandler.getInstance().onColumnClick(self, null);
			}
		});
	}

	public TableHeaderItem getView() {
		return view;
	}

	public String getText() {
		return view.getTitle();
	}

	public void setText(String text) {
		view.setTitle(text);
	}

	public void setFont(Font font) {
		if (font != null)
			font.applyTo(view);
	}

	public void setContentAlignment(ContentAlignmentEnum.ContentAlignment alignment) {
		// A null alignment leaves the current gravity and tag untouched.
		if (alignment == null)
			return;
		view.setGravity(alignment.getGravity());
		// The alignment object is also stored on the view under R.id.ContentAlignment, so it can
		// be read back from the view itself.
		view.setTag(R.id.ContentAlignment, alignment);
	}

	public TableHeaderItem.SortOrder getSortOrder() {
		return view.getSortOrder();
	}

	public void setSortOrder(TableHeaderItem.SortOrder order) {
		view.setSortOrder(order);
	}

	/**
	 * Sets the check value of a column with a check box header: 0 unchecked, other values checked.
	 */
	public void setValue(int value) {
		view.setCheckValue(value);
	}
}
