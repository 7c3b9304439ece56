/*
 * Wraps one PackedDecimal that is set from an int or read from its stored hex text, and reads it
 * back as an int, a double or hex. toString() shows the value through getIntValue().
 */
package com.torrazo.unipaas.management.data;

/**
 * A number that is set from Java values and given out in the stored form of numeric values (the
 * hex text of a packed decimal).
 */
public class NumericValue {
	private final PackedDecimal value;

	/** a value of zero */
	public NumericValue() {
		// Set explicitly to 0, so the stored form matches FieldDef's default for numeric fields.
		value = new PackedDecimal();
		value.setInt(0);
	}

	/** a value read from its stored form */
	public NumericValue(String storage) {
		value = new PackedDecimal(storage);
	}

	public void setIntValue(int intValue) {
		value.setInt(intValue);
	}

	public int getIntValue() {
		return value.toInteger();
	}

	public double getDoubleValue() {
		return value.doubleValue();
	}

	/** @return the stored form of the value */
	public String toStorage() {
		return value.toHex();
	}

	public PackedDecimal getPackedDecimal() {
		return new PackedDecimal(value);
	}

	@Override
	public String toString() {
		return Integer.toString(getIntValue());
	}
}
