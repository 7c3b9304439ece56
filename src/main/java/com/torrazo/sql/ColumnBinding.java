package com.torrazo.sql;

import com.torrazo.richclient.datasource.Column;
import com.torrazo.util.enums.FieldKind;

/**
 * One variable of an SQLDA: how a column or parameter is bound (its SQL type, affinity, length
 * and date conversion), the value read or to be written, and its null indicator.
 */
public class ColumnBinding {

	/**
	 * What a bound column holds beyond its SQL type, e.g. a number kept as text.
	 */
	public static class Kind {
		private final FieldKind fieldKind;

		public Kind(FieldKind fieldKind) {
			this.fieldKind = fieldKind;
		}

		public FieldKind getFieldKind() {
			return fieldKind;
		}
	}

	public String name;
	/** the column the variable is made from, if any */
	public Column column;
	/** the SQL type the variable is bound with */
	public SqlTypes.SqlType sqlType = SqlTypes.SqlType.SQL3TYPE_STR;
	/** the SQL type a fetched column is read as */
	public SqlTypes.SqlType type = SqlTypes.SqlType.SQL3TYPE_STR;
	public String typeName = "SQL3TYPE_STR";
	public SqlTypes.TypeAffinity affinity = SqlTypes.TypeAffinity.TYPE_AFFINITY_NONE;
	public SqlTypes.DateConversion conversion = SqlTypes.DateConversion.NONE;
	public Kind kind = new Kind(FieldKind.NONE);
	/** the value as it goes to or comes from the record buffer */
	public Object data;
	/** the value as it goes to or comes from the database */
	public Object value;
	/** a copy of the value kept while it is bound */
	public Object valueCopy;
	public int length;
	/** the room the value has in the buffer */
	public int size;
	/** 1 when the value is NULL, 0 otherwise */
	public int nullIndicator;
	/** -1 NULL, 0 a value, otherwise the bind position */
	public int indicator;
	/** the position of the null indicator among the parameters, -2 when the parameter is never NULL */
	public int nullIndicatorPos = -2;
	/** the index of the variable this one is paired with (e.g. the indicator of a value), -1 none;
	 *  -2 marks a pair entry, which is not in the database and is never bound */
	public int pairIndex = -1;
	public boolean isBlob;
	public boolean isLowerBound;
	/** the length is not limited by size */
	public boolean unbounded;

	public ColumnBinding() {
	}

	/**
	 * Forgets the value, keeping how the variable is bound.
	 */
	public void clear() {
		data = null;
		value = null;
		valueCopy = null;
		nullIndicator = 0;
		indicator = 0;
	}
}
