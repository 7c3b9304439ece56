/*
 * Keeps the highlight mode and two colors for one table and repaints the table only when a value
 * really changes.
 */
package com.torrazo.unipaas.gui.low;

import com.torrazo.controls.TableControl;
import com.torrazo.unipaas.gui.GuiEnums;

/**
 * Highlight style of a table: how its current row is highlighted, and the colors of the
 * highlighted row and of the selected controls. A change repaints the table.
 */
public class StyleHelper {

	private final TableControl table;
	private GuiEnums.HighlightMode highlightMode = GuiEnums.HighlightMode.HIGHLIGHT_BACKGROUND;
	/**
	 * Both colors start as 0xFF000000, opaque black in Android ARGB color ints, and the mode
	 * starts as background highlighting.
	 */
	private int highlightColor = 0xFF000000;
	private int selectedColor = 0xFF000000;

	public StyleHelper(TableControl table) {
		this.table = table;
	}

	public GuiEnums.HighlightMode getHighlightMode() {
		return highlightMode;
	}

	public void setHighlightMode(GuiEnums.HighlightMode mode) {
		// A null mode is ignored and the old one kept; setting the same mode again does not
		// repaint.
		if (mode != null && mode != highlightMode) {
			highlightMode = mode;
			repaint();
		}
	}

	public int getHighlightColor() {
		return highlightColor;
	}

	public void setHighlightColor(int color) {
		if (color != highlightColor) {
			highlightColor = color;
			repaint();
		}
	}

	public int getSelectedColor() {
		return selectedColor;
	}

	public void setSelectedColor(int color) {
		if (color != selectedColor) {
			selectedColor = color;
			repaint();
		}
	}

	private void repaint() {
		// A helper built with a null table still keeps its values but repaints nothing.
		if (table != null)
			table.invalidate();
	}
}
