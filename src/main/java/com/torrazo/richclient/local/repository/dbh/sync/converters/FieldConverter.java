/*
 * Base of the per-type converters used when a table is copied to a changed definition. convert
 * puts the target column's default in place of a null value and otherwise asks the subclass, which
 * mostly chooses by target type and falls back on byTargetType. The static helpers are shared by
 * all converters and read and write bytes as UTF-8.
 */
package com.torrazo.richclient.local.repository.dbh.sync.converters;

import com.torrazo.richclient.datasource.Column;
import com.torrazo.richclient.value.model.FieldValue;
import com.torrazo.util.DataTypes;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;

/**
 * Converts the value of a field of a table to a column of another type, when a table is copied
 * to a changed definition. There is one converter for each type of the original column; the
 * value goes to the target field set and not null.
 */
public abstract class FieldConverter {

	protected static final Charset TEXT_CHARSET = Charset.forName("UTF-8");

	public void convert(Column originalColumn, Column targetColumn, FieldValue originalField, FieldValue targetField) {
		Object value = originalField.getValue();
		// The target is always marked not null, even when the default put in for a null value is
		// itself null.
		targetField.setNull(false);
		targetField.setValue(value == null ? targetColumn.getDefaultValue() : convertValue(value, originalColumn, targetColumn));
	}

	/**
	 * The value, of the original column's type, as a value of the target column.
	 */
	protected abstract Object convertValue(Object value, Column originalColumn, Column targetColumn);

	protected static DataTypes.FieldType targetType(Column targetColumn) {
		DataTypes.FieldType type = DataTypes.FieldType.fromCode(targetColumn.getType());
		// A type code fromCode does not know becomes NONE, which byTargetType passes through
		// unchanged.
		return type != null ? type : DataTypes.FieldType.NONE;
	}

	/**
	 * Text cut to the target column's length; alpha columns are padded with blanks to it.
	 */
	protected static String fitText(String text, Column targetColumn) {
		int length = targetColumn.getLength();
		// A length of zero or less means no limit.
		if (length <= 0)
			return text;
		if (text.length() > length)
			return text.substring(0, length);
		if (targetType(targetColumn) == DataTypes.FieldType.ALPHA) {
			StringBuilder padded = new StringBuilder(text);
			while (padded.length() < length)
				padded.append(' ');
			return padded.toString();
		}
		return text;
	}

	protected static String toText(Object value) {
		if (value instanceof byte[])
			return new String((byte[]) value, TEXT_CHARSET);
		if (value instanceof Boolean)
			return ((Boolean) value) ? "1" : "0";
		// Decimals are written plainly without trailing zeros: 1.50 gives "1.5", a double 1000.0
		// gives "1000".
		if (value instanceof Double || value instanceof Float || value instanceof BigDecimal)
			return toNumber(value).stripTrailingZeros().toPlainString();
		return value.toString();
	}

	/**
	 * The number a value holds; text that is not a number gives zero.
	 */
	protected static BigDecimal toNumber(Object value) {
		if (value instanceof BigDecimal)
			return (BigDecimal) value;
		if (value instanceof Double || value instanceof Float)
			return BigDecimal.valueOf(((Number) value).doubleValue());
		if (value instanceof Number)
			return BigDecimal.valueOf(((Number) value).longValue());
		if (value instanceof Boolean)
			return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
		String text = toText(value).trim();
		try {
			// Surrounding whitespace is trimmed first, so " 42 " parses to 42.
			return text.length() == 0 ? BigDecimal.ZERO : new BigDecimal(text);
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * A number for the target column: rounded to its decimals; whole numbers as Long, others as
	 * Double.
	 */
	protected static Object numberFor(BigDecimal number, Column targetColumn) {
		// Negative decimals count as zero; with 2 decimals 1.005 becomes 1.01, with 0 decimals 2.5
		// becomes 3 and -2.5 becomes -3.
		BigDecimal scaled = number.setScale(Math.max(targetColumn.getDecimals(), 0), RoundingMode.HALF_UP);
		if (targetColumn.getDecimals() <= 0)
			return scaled.longValue();
		return scaled.doubleValue();
	}

	protected static boolean toBoolean(Object value) {
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number || value instanceof BigDecimal)
			return toNumber(value).signum() != 0;
		String text = toText(value).trim();
		// Other text is false, including "0", "N" and blank.
		return text.equals("1") || text.equalsIgnoreCase("TRUE") || text.equalsIgnoreCase("Y");
	}

	/**
	 * The common conversion of a value by the target's type.
	 */
	protected static Object byTargetType(Object value, Column targetColumn) {
		switch (targetType(targetColumn)) {
		case ALPHA:
		case UNICODE:
			return fitText(toText(value), targetColumn);
		case NUMERIC:
		case DATE:
		case TIME:
			return numberFor(toNumber(value), targetColumn);
		case BOOLEAN:
			return toBoolean(value);
		case BLOB:
		case BLOB_VECTOR:
			// Bytes are kept as they are; anything else is stored as its UTF-8 text.
			return value instanceof byte[] ? value : toText(value).getBytes(TEXT_CHARSET);
		default:
			// NONE and any type not listed get the value unchanged.
			return value;
		}
	}
}
