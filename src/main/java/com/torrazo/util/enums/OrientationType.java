/*
 * Maps an orientation property value to a constant.
 */
package com.torrazo.util.enums;

/**
 * The screen orientation a form asks for: 1 portrait, 2 landscape, anything else none.
 * Its name is what GuiEnums.ScreenOrientation.parse reads.
 */
public enum OrientationType {
	NOVALUE, PORTRAIT, LANDSCAPE;

	public static OrientationType fromValue(int value) {
		switch (value) {
		case 1:
			return PORTRAIT;
		case 2:
			return LANDSCAPE;
		default:
			// 0, 3 and negative values all give NOVALUE.
			return NOVALUE;
		}
	}
}
