/*
 * Contract through which table layout code reads and changes a column: its position and ordering,
 * the width it asks for and the width it currently has, its pixel edges and extent, whether it may
 * be resized, its check state, and the text, font and alignment of its header. Widths and
 * positions share one pixel unit, so edges and widths can be added and compared directly.
 */
package com.torrazo.controls;

import com.prirara.java.elemnts.ContentAlignmentEnum;
import com.prirara.java.elemnts.Font;

/**
 * A column of a table as the table layout sees it: its place, widths, header item and order.
 * Widths and positions are in pixels.
 */
public interface ColumnBase {

	/** @return the position of the column in the table, as the layout counts it */
	int getPosition();

	/** @return the header item of the column */
	Callback getCallback();

	Callback getHeaderItem();

	int getColumnIndex();

	boolean isVisible();

	int getWidth();

	void setWidth(int width, boolean notify);

	/** @return the width the column has after the last space distribution */
	int getCurrentWidth();

	/**
	 * @param apply false only keeps the width, true gives it to the column
	 */
	void setCurrentWidth(int width, boolean apply);

	/** @return the width the column asks for */
	int getSize();

	/** @return the far edge of the column (start plus width) */
	int getExtent();

	int getStartX();

	int getEndX();

	boolean isResizable();

	int getOrderIndex();

	void setOrderIndex(int index);

	boolean isChecked2();

	void setChecked2(boolean checked);

	String getText();

	void setText(String text);

	void setFont(Font font);

	void setContentAlignment(ContentAlignmentEnum.ContentAlignment alignment);
}
