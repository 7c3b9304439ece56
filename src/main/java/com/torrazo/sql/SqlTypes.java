/*
 * Enumerations of the SQLite gateway's codes, held in a class that cannot be instantiated. The
 * numbered enums map their values both ways, and any unknown number falls back to a default
 * constant. fromDeclaredType applies SQLite's affinity rules, in their order, to a declared column
 * type.
 */
package com.torrazo.sql;

/**
 * The codes of the SQLite gateway: the SQL types of bound columns, SQLite result codes, date
 * conversions, the storage classes a cursor reports, column type affinities and the kinds of
 * objects that can be dropped.
 */
public final class SqlTypes {

	private SqlTypes() {
	}

	/**
	 * The SQL type a column is bound with.
	 */
	public enum SqlType {
		SQL3TYPE_CHAR, SQL3TYPE_STR, SQL3TYPE_WSTR, SQL3TYPE_BSTR, SQL3TYPE_BYTES, SQL3TYPE_BOOL,
		SQL3TYPE_UI1, SQL3TYPE_I2, SQL3TYPE_I4, SQL3TYPE_I8, SQL3TYPE_R4, SQL3TYPE_R8,
		SQL3TYPE_NUMERIC, SQL3TYPE_DECIMAL, SQL3TYPE_DATE, SQL3TYPE_DBDATE, SQL3TYPE_DBTIME,
		SQL3TYPE_DBTIMESTAMP, SQL3TYPE_ROWID;

		public boolean isInteger() {
			// The boolean and row-id types count as integers.
			return this == SQL3TYPE_UI1 || this == SQL3TYPE_I2 || this == SQL3TYPE_I4 || this == SQL3TYPE_I8
					|| this == SQL3TYPE_ROWID || this == SQL3TYPE_BOOL;
		}

		public boolean isReal() {
			// NUMERIC and DECIMAL count as real, even though addValueSqlData gives them text data
			// rather than a double.
			return this == SQL3TYPE_R4 || this == SQL3TYPE_R8 || this == SQL3TYPE_NUMERIC || this == SQL3TYPE_DECIMAL;
		}
	}

	/**
	 * SQLite result codes, as the gateway returns them.
	 */
	public enum ErrorCode {
		Ok(0), Error(1), Abort(4), IOErr(10), Corrupt(11), Full(13), Constraint(19), Misuse(21),
		WrongUserPassword(26), Done(101);

		private final int value;

		ErrorCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static ErrorCode fromValue(int value) {
			for (ErrorCode code : values())
				if (code.value == value)
					return code;
			// A number with no constant, such as 5, gives Error.
			return Error;
		}
	}

	/**
	 * How a date, time or date-time column is stored in the database.
	 */
	public enum DateConversion {
		NONE, DATE_TO_DATE, DATE_TO_SQLCHAR, DATE_TO_CHAR, DATETIME_TO_CHAR, DATETIME4_TO_CHAR, TIME_TO_CHAR
	}

	/**
	 * The storage class of a value in a cursor row (android.database.Cursor.getType).
	 */
	public enum CursorType {
		SQLITE_NULL(0), SQLITE_INTEGER(1), SQLITE_FLOAT(2), SQLITE_TEXT(3), SQLITE_BLOB(4);

		private final int value;

		CursorType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static CursorType fromValue(int value) {
			for (CursorType type : values())
				if (type.value == value)
					return type;
			// A number with no constant gives SQLITE_NULL.
			return SQLITE_NULL;
		}
	}

	/**
	 * The type affinity of a column, from its declared type.
	 */
	public enum TypeAffinity {
		TYPE_AFFINITY_NONE, TYPE_AFFINITY_INTEGER, TYPE_AFFINITY_REAL, TYPE_AFFINITY_TEXT, TYPE_AFFINITY_NUMERIC;

		/**
		 * The affinity SQLite gives a declared column type.
		 */
		public static TypeAffinity fromDeclaredType(String declaredType) {
			// A null or empty declared type gives NONE, the affinity SQLite gives a column with no
			// type.
			if (declaredType == null || declaredType.length() == 0)
				return TYPE_AFFINITY_NONE;
			// toUpperCase uses the default locale.
			String type = declaredType.toUpperCase();
			// INT is tested first, so "BIGINT" gives INTEGER, and so does "FLOATING POINT",
			// because it contains INT.
			if (type.contains("INT"))
				return TYPE_AFFINITY_INTEGER;
			// For example, "VARCHAR(20)" gives TEXT, since no INT comes before CHAR.
			if (type.contains("CHAR") || type.contains("CLOB") || type.contains("TEXT"))
				return TYPE_AFFINITY_TEXT;
			if (type.contains("BLOB"))
				return TYPE_AFFINITY_NONE;
			// For example, "DOUBLE PRECISION" gives REAL.
			if (type.contains("REAL") || type.contains("FLOA") || type.contains("DOUB"))
				return TYPE_AFFINITY_REAL;
			// Any other type, such as "DECIMAL(10,2)" or "DATE", gives NUMERIC.
			return TYPE_AFFINITY_NUMERIC;
		}
	}

	/**
	 * The kind of object a drop statement removes.
	 */
	public enum DropType {
		SQL3_DROP_TABLE, SQL3_DROP_VIEW, SQL3_DROP_INDEX, SQL3_DROP_PRMKEY
	}
}
