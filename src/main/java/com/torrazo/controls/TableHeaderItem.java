/*
 * Header cell of one table column. The title, the sort order and the check value are each stored
 * in a field. Every setter rebuilds the whole shown text through updateText(), so the text always
 * matches all three at once. Null titles and null sort orders are turned into "" and NON, so the
 * text never shows "null".
 */
package com.torrazo.controls;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The title of one table column, shown in the table header. It can carry a sort mark (an arrow
 * after the title) and a check value (a check box mark before the title).
 */
public class TableHeaderItem extends TextView {

	public enum SortOrder {
		NON, UP, DOWN
	}

	/**
	 * The sort marks start with a space and the check marks end with one, so each stays apart from
	 * the title when appended.
	 */
	static final String MARK_UP = " \u25B2";
	static final String MARK_DOWN = " \u25BC";
	static final String CHECKED = "\u2611 ";
	static final String UNCHECKED = "\u2610 ";

	private String title = "";
	private SortOrder sortOrder = SortOrder.NON;
	/** -1 when the header shows no check box, 0 unchecked, any other value checked */
	private int checkValue = -1;

	public TableHeaderItem(Context context) {
		super(context);
		// One line with a trailing ellipsis, so a long title is cut at its end instead of wrapping
		// and growing the header's height.
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
		setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		setPadding(4, 0, 4, 0);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title != null ? title : "";
		updateText();
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(SortOrder sortOrder) {
		this.sortOrder = sortOrder != null ? sortOrder : SortOrder.NON;
		updateText();
	}

	public int getCheckValue() {
		return checkValue;
	}

	public void setCheckValue(int value) {
		this.checkValue = value;
		updateText();
	}

	/**
	 * Shows the check mark, the title and the sort mark.
	 */
	private void updateText() {
		StringBuilder sb = new StringBuilder();
		// Any negative value shows no box, not only -1. For example, checkValue 2 with title
		// "Name" and order UP gives CHECKED + "Name" + MARK_UP; checkValue 0 gives UNCHECKED +
		// "Name" + MARK_UP.
		if (checkValue >= 0)
			sb.append(checkValue != 0 ? CHECKED : UNCHECKED);
		sb.append(title);
		if (sortOrder == SortOrder.UP)
			sb.append(MARK_UP);
		else if (sortOrder == SortOrder.DOWN)
			sb.append(MARK_DOWN);
		setText(sb.toString());
	}
}
