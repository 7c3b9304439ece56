/*
 * Mutable record of one queued command. The processor reads the fields that the command type uses
 * and ignores the rest.
 */
package com.torrazo.unipaas.gui.low;

import com.torrazo.unipaas.gui.GuiEnums;

/**
 * One GUI command queued for the UI thread: its kind, the object it acts on, and its arguments.
 */
public class GuiCommand {

	public GuiEnums.UiCommand commandType;

	/**
	 * Model object whose view the command acts on.
	 */
	public Object target;

	/**
	 * Object that raised the command (the form of a menu, ...).
	 */
	public Object source;

	/**
	 * Line (row) of the target; also the index its view is stored under.
	 */
	public int menuIndex;

	public String text;

	/**
	 * Value of the command (items, selection indexes, a menu, ...).
	 */
	public Object value;

	/**
	 * Style of the menu a menu command acts on.
	 */
	public GuiEnums.MenuStyle menuPosition;

	/**
	 * Menu model a menu command builds.
	 */
	public Object menuBuilder;

	/**
	 * Generic numeric arguments. PROP_SET_PLACEMENT passes intValue1 to intValue4 to
	 * ViewUtils.setPlacement, and the minimum-size commands read intValue1.
	 */
	public int intValue1;
	public int intValue2;
	public int intValue3;
	/**
	 * Fourth number of the command (the height of a PROP_SET_BOUNDS command); NO_VALUE while the
	 * command gives none.
	 */
	public int intValue4 = NO_VALUE;

	/**
	 * Integer.MIN_VALUE marks a value that was not given, so a real argument equal to it cannot be
	 * told apart.
	 */
	public static final int NO_VALUE = Integer.MIN_VALUE;
	/**
	 * Flag argument; the minimum-size commands pass it as isEndLine.
	 */
	public boolean boolValue;

	public GuiCommand(GuiEnums.UiCommand commandType, Object target) {
		this.commandType = commandType;
		this.target = target;
	}
}
