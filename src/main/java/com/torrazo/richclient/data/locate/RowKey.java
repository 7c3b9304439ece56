package com.torrazo.richclient.data.locate;

/**
 * Key of a cached row: a record index and a field index.
 * 
 * 
 */
public class RowKey {

	private int recordIndex;
	private int fieldIndex;	


	
	public final int getRecordIndex() {
		return recordIndex;
	}
	
	public final int getFieldIndex() {
		return fieldIndex;
	}
	
	public RowKey(int aRecordIndex, int fieldIndex) {
		recordIndex = aRecordIndex;
		this.fieldIndex = fieldIndex;
	}

   /**
    * Ctor
    * @param aRecordIndex
    */
	public RowKey(int aRecordIndex) {
		// Field index -1 means no specific field.
		this(aRecordIndex, -1);
	}

	/**
	 * Generates a hash code for this instance.
	 * 
	 * @return An int result of hash code.
	 */
	@Override
	public int hashCode() {
		int hash = 23;

		// Hash uses 23 and 37; for record 2, field 5: (23*37+2)*37+5 = 31568.
		hash = hash * 37 + Integer.valueOf(getRecordIndex()).hashCode();

		hash = hash * 37 + Integer.valueOf(getFieldIndex()).hashCode();

		return hash;
	}

	/**
	 * Compares the receiver with the given object for equality. The comparison is based on the indexes and not on
	 * identity.
	 * 
	 * @param obj
	 *            An object to be compared with the receiver
	 * @return <code>true</code> if the object is the same as the receiver; <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		if ((obj != null) && (obj instanceof RowKey)) {
			// Equality compares the record and field indexes.
			RowKey other = (RowKey) obj;
			result = (getRecordIndex() == other.getRecordIndex()) && (getFieldIndex() == other.getFieldIndex());
		}

		return result;
	}
}
