/*
 * Signals a record outside the data view, with a flag that marks running past the start or the end
 * of the data. The flag picks the message and is passed inverted to DataException.
 */
package com.torrazo.unipaas.management.data;

/**
 * Raised when a record asked for lies outside the records the data view holds. At the start or
 * the end of the data (EOF/BOF) there is no record to go to at all.
 */
public class RecordOutOfDataViewException extends DataException {
	private static final long serialVersionUID = 1L;

	private final boolean eofBof;

	public RecordOutOfDataViewException() {
		this(false);
	}

	public RecordOutOfDataViewException(boolean eofBof) {
		super(eofBof ? "record is beyond the start or the end of the data" : "record is out of the data view", !eofBof);
		this.eofBof = eofBof;
	}

	public boolean isEofBof() {
		return eofBof;
	}
}
