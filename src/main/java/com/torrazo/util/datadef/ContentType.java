/*
 * Maps a BLOB content character to its type and back, and fromCode never returns null.
 */
package com.torrazo.util.datadef;

/**
 * The content of a BLOB, by the character code BlobCodec uses: '0' binary, '1' ANSI text,
 * '2' Unicode text, '3' UTF-8 text.
 */
public enum ContentType {
	BINARY('0'), ANSI('1'), UNICODE('2'), UTF8('3');

	private final char code;

	ContentType(char code) {
		this.code = code;
	}

	public int getCode() {
		// Returns the character's numeric value, so '0' gives 48, not 0.
		return code;
	}

	/**
	 * An unknown code gives BINARY.
	 */
	public static ContentType fromCode(char code) {
		for (ContentType type : values()) {
			if (type.code == code)
				return type;
		}
		return BINARY;
	}
}
