/*
 * Result codes of record operations, each with a fixed numeric code. fromCode maps a number back
 * to its constant.
 */
package com.torrazo.richclient.value.model;

/**
 * Outcome of a data operation on the records of a data source.
 */
public enum ErrorCode {
	SUCCESS(0),
	NO_RECORD(1),
	FILE_NOT_EXIST(2),
	DUPLICATE_KEY(3),
	RECORD_LOCKED(4),
	CONSTRAINT_FAILED(5),
	ERROR(99);

	private final int code;

	ErrorCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static ErrorCode fromCode(int code) {
		for (ErrorCode value : values()) {
			if (value.code == code)
				return value;
		}
		// Any code with no constant, such as 7, gives ERROR, which is also the constant for 99.
		return ERROR;
	}
}
