/*
 * Maps each server command type to a character code and back. fromChar tries exact matches before
 * case-insensitive ones, so a pair of codes such as 'R' and 'r' always reaches two different
 * types.
 */
package com.torrazo.richclient.command2;

/**
 * Types of the commands the server sends to the client. Each type also has a one-character code,
 * for a command whose type attribute holds only that code.
 */
public enum ClientTargetedCommandType {
	ABORT('A'),
	VERIFY('V'),
	ENHANCED_VERIFY('E'),
	RESULT('S'),
	OPEN_URL('P'),
	CLIENT_REFRESH('F'),
	ADD_RANGE('R'),
	ADD_LOCATE('L'),
	ADD_SORT('O'),
	RESET_RANGE('r'),
	RESET_LOCATE('l'),
	RESET_SORT('o');

	private final char code;

	ClientTargetedCommandType(char code) {
		this.code = code;
	}

	public char getCode() {
		return code;
	}

	/**
	 * Returns the type with the given code. Codes are matched exactly first and then without
	 * regard to case.
	 *
	 * @throws IllegalArgumentException for a code no type has
	 */
	public static ClientTargetedCommandType fromChar(char code) {
		for (ClientTargetedCommandType type : values()) {
			if (type.code == code)
				return type;
		}
		// Reached only when no code matched exactly: for example, 'v' returns VERIFY, while 'x'
		// falls through to the exception.
		for (ClientTargetedCommandType type : values()) {
			if (Character.toLowerCase(type.code) == Character.toLowerCase(code))
				return type;
		}
		throw new IllegalArgumentException("Unknown client targeted command code " + code);
	}
}
