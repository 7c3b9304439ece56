/*
 * Range end kinds with integer codes; fromCode turns any code outside 0 to 2, such as -1, into
 * RANGE_NO_VAL, so an unknown end reads as unbounded.
 */
package com.torrazo.richclient.data.access.cursor;

/**
 * Kind of one end of a range: no value (unbounded), a parameter value, or a min/max value.
 */
public enum RangeValueType {
	RANGE_NO_VAL(0),
	RANGE_PARAM(1),
	RANGE_MIN_MAX(2);

	private final int code;

	RangeValueType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static RangeValueType fromCode(int code) {
		for (RangeValueType type : values()) {
			if (type.code == code)
				return type;
		}
		return RANGE_NO_VAL;
	}
}
