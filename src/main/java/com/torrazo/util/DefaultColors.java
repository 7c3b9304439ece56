/*
 * Static default colours: MgColor constants for text and borders, and Android packed ints for
 * backgrounds.
 */
package com.torrazo.util;

import android.graphics.Color;

import com.torrazo.unipaas.env.MgColor;

/**
 * Colours used where the form gives none.
 */
public final class DefaultColors {
	public static final MgColor FOREGROUND = new MgColor(255, 0, 0, 0, MgColor.SystemColor.UNDEFINED, false);
	public static final MgColor BORDER_COLOR = new MgColor(255, 128, 128, 128, MgColor.SystemColor.UNDEFINED, false);
	public static final MgColor DEFAULT_BORDER_COLOR = new MgColor(255, 169, 169, 169, MgColor.SystemColor.UNDEFINED, false);
	/**
	 * The only field that is not final: it starts as BORDER_COLOR and can be reassigned for every
	 * reader at once.
	 */
	public static MgColor borderColor = BORDER_COLOR;

	/**
	 * Color.rgb sets alpha to 255, so these are opaque packed ARGB ints, not MgColor objects.
	 */
	public static final int DEFAULT_BACKGROUND = Color.rgb(0x3F, 0x51, 0xB5);
	public static final int TAB_STRIP_COLOR = Color.rgb(0x30, 0x3F, 0x9F);

	private DefaultColors() {
	}
}
