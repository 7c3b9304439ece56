/*
 * Cursor kinds with integer codes; fromCode maps an unknown code, such as 7, to REGULAR instead of
 * failing.
 */
package com.torrazo.richclient.data.access.cursor;

/**
 * Kind of the cursor that owns a record context: the main cursor, a join cursor, or part of an
 * outer join.
 */
public enum CursorType {
	REGULAR(0),
	JOIN(1),
	PART_OF_OUTER(2),
	OUTER(3);

	private final int code;

	CursorType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static CursorType fromCode(int code) {
		for (CursorType type : values()) {
			if (type.code == code)
				return type;
		}
		return REGULAR;
	}
}
