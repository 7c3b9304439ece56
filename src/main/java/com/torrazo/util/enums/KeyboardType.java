/*
 * Maps a keyboard property value to a constant, and each constant to its text.
 */
package com.torrazo.util.enums;

/**
 * The soft keyboard of a text box, by the property's value (1 default, 2 numeric, ...); its text
 * is what ViewUtils.setKeyboardType reads.
 */
public enum KeyboardType {
	DEFAULT("default"), NUMERIC("numeric"), URL("url"), NUMBER_PAD("numberpad"), PHONE_PAD("phonepad"),
	NAME_PHONE_PAD("namephonepad"), EMAIL("email"), IME_FORCE_OFF("ime_force_off");

	private final String text;

	KeyboardType(String text) {
		this.text = text;
	}

	public static KeyboardType fromValue(int value) {
		// Value n picks the nth constant, so 2 gives NUMERIC and 8 gives IME_FORCE_OFF, while 0 or
		// 9 give DEFAULT. Reordering the constants changes this mapping.
		return value >= 1 && value <= values().length ? values()[value - 1] : DEFAULT;
	}

	@Override
	public String toString() {
		return text;
	}
}
