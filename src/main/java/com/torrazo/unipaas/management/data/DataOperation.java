/*
 * Exposes the four RecordMode constants under this class's name; they are the same objects, not
 * copies.
 */
package com.torrazo.unipaas.management.data;

/**
 * The record modes under the name the DataOperation callers use. A mode is a {@link RecordMode}; variables
 * and parameters that hold a mode are of type RecordMode.
 */
public final class DataOperation {
	/**
	 * NONE, INSERT, UPDATE and DELETE are RecordMode's own values, so they mix freely with those
	 * of DataModificationType and EditMode.
	 */
	public static final RecordMode NONE   = RecordMode.NONE;
	public static final RecordMode INSERT = RecordMode.INSERT;
	public static final RecordMode UPDATE = RecordMode.UPDATE;
	public static final RecordMode DELETE = RecordMode.DELETE;

	private DataOperation() {
	}
}
