/*
 * Maps a return-key property value to a constant, and each constant to its text.
 */
package com.torrazo.util.enums;

/**
 * The return key of a text box's keyboard, by the property's value (1 default, 2 go, ...); its
 * text is what ViewUtils.setImeAction reads.
 */
public enum ReturnKeyType {
	DEFAULT("default"), GO("go"), NEXT("next"), PREVIOUS("previous"), SEARCH("search"), DONE("done");

	private final String text;

	ReturnKeyType(String text) {
		this.text = text;
	}

	public static ReturnKeyType fromValue(int value) {
		// Value n picks the nth constant: 3 gives NEXT and 6 gives DONE, while 0 or 7 give
		// DEFAULT.
		return value >= 1 && value <= values().length ? values()[value - 1] : DEFAULT;
	}

	@Override
	public String toString() {
		return text;
	}
}
