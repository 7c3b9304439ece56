/*
 * Maps the int value of a three-way setting to a constant; for example 2 or -1 give DEFAULT.
 */
package com.torrazo.util.enums;

/**
 * A yes/no setting that may be left to the default: 0 no, 1 yes, anything else default.
 */
public enum YesNoDefault {
	NO, YES, DEFAULT;

	public static YesNoDefault fromValue(int value) {
		switch (value) {
		case 0:
			return NO;
		case 1:
			return YES;
		default:
			return DEFAULT;
		}
	}
}
