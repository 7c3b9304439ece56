/*
 * Groups view-element enums; BackgroundMode here has only the None constant.
 */
package com.prirara.java.elemnts;

/**
 * Enums of the view elements.
 */
public final class ElementEnums {
	/**
	 * How a control's background is painted: not at all, or as set.
	 */
	public enum BackgroundMode {
		None
	}

	private ElementEnums() {
	}
}
