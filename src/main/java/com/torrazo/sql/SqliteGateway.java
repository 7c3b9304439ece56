package com.torrazo.sql;

import com.prirara.java.elemnts.Ref;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.data.access.cursor.RangeValueType;
import com.torrazo.richclient.datasource.Column;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.datasource.DatabaseInfo;
import com.torrazo.richclient.local.ClientServices;
import com.torrazo.richclient.value.model.BoundaryValue;
import com.torrazo.richclient.value.model.Range;
import com.torrazo.richclient.value.model.RangeContext;
import com.torrazo.util.enums.FieldKind;
import com.torrazo.util.DataTypes;
import com.torrazo.util.Logger;
import com.torrazo.util.storage.StorageAttribute;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The SQLite gateway of the local data: it keeps one connection per database, runs the
 * statements through SqlLibrary, and holds the state that SqlLibrary and SqldaHandler share
 * (cursors, statement text, last error).
 */
public class SqliteGateway {

	private static SqliteGateway instance;

	/** true until the native libraries were loaded by the first open */
	public boolean active = true;
	/** open statements by cursor id */
	public final Map<Integer, StatementHandle> cursorRefs = new HashMap<Integer, StatementHandle>();
	/** the state of each cursor by its range context */
	public final Map<Object, CursorState> cursorStates2 = new HashMap<Object, CursorState>();
	/** what the gateway knows of each table */
	public final Map<DataSource, TableInfo> tableInfos = new HashMap<DataSource, TableInfo>();
	/** the text of the statement being built */
	public String sqlText = "";
	public int lastErrorCode;
	public int errorCode;
	public String errorMessage = "";
	/** number of SQLDAs allocated, names them */
	public int lastRecordId;
	/** number of open cursors; the position of a new cursor's row id */
	public int openCount;
	/** the library that runs the statements of this gateway */
	public final SqlLibrary executor;
	/** the same library under the name the debug logger uses */
	public final SqlLibrary context;

	private final Map<String, DbConnection> connections = new HashMap<String, DbConnection>();
	private int nextCursorId = 1;

	public SqliteGateway() {
		executor = new SqlLibrary(this);
		context = executor;
	}

	public static synchronized SqliteGateway getInstance() {
		if (instance == null)
			instance = new SqliteGateway();
		return instance;
	}

	/**
	 * The connection to the named database, opened on first use. Returns null when it cannot be
	 * opened; the reason is in errorMessage.
	 */
	public synchronized DbConnection connect(String databaseName) {
		String key = normalize(databaseName);
		DbConnection conn = connections.get(key);
		if (conn != null && conn.isOpen())
			return conn;

		DatabaseInfo info = findDatabaseInfo(key);
		String path = resolvePath(key, info);
		String password = info != null && info.getUserPassword() != null ? info.getUserPassword() : "";
		conn = new DbConnection(key, path, password);

		Logger.getInstance().writeDevToLog("SqliteGateway.connect(): %1$s -> %2$s", key, path);
		if (executor.open(conn) != 0 || conn.database == null)
			return null;
		connections.put(key, conn);
		return conn;
	}

	/**
	 * True when the named database is open or its file exists.
	 */
	public synchronized boolean hasDatabase(String databaseName) {
		String key = normalize(databaseName);
		DbConnection conn = connections.get(key);
		if (conn != null && conn.isOpen())
			return true;
		return new File(resolvePath(key, findDatabaseInfo(key))).isFile();
	}

	/**
	 * Closes the connection to the named database, if open. Returns the library's return code.
	 */
	public synchronized int disconnect(String databaseName) {
		DbConnection conn = connections.remove(normalize(databaseName));
		if (conn == null || conn.database == null)
			return 0;
		return executor.close(conn);
	}

	public synchronized void disconnectAll() {
		for (DbConnection conn : connections.values())
			if (conn.database != null)
				executor.close(conn);
		connections.clear();
		cursorRefs.clear();
		cursorStates2.clear();
		tableInfos.clear();
	}

	/**
	 * The connections open now.
	 */
	public synchronized java.util.List<DbConnection> getConnections() {
		java.util.List<DbConnection> open = new java.util.ArrayList<DbConnection>();
		for (DbConnection conn : connections.values())
			if (conn.isOpen())
				open.add(conn);
		return open;
	}

	public synchronized int newCursorId() {
		return nextCursorId++;
	}

	private static String normalize(String databaseName) {
		return databaseName == null || databaseName.trim().length() == 0 ? "DEFAULT"
				: databaseName.trim().toUpperCase(Locale.getDefault());
	}

	private static DatabaseInfo findDatabaseInfo(String key) {
		return ClientServices.getInstance().getDatabaseConfig().getDatabase(key);
	}

	/**
	 * The file of a database: its location from the database definitions when given (a folder or
	 * a file), otherwise a file named after the database in the application's database folder.
	 */
	private static String resolvePath(String key, DatabaseInfo info) {
		String location = info != null ? info.getLocation() : null;
		if (location != null && location.trim().length() > 0) {
			File file = new File(location.trim());
			if (file.isDirectory() || location.endsWith("/") || location.endsWith("\\"))
				file = new File(file, key.toLowerCase(Locale.US) + ".db");
			if (file.isAbsolute())
				return file.getPath();
			return CoreApplication.getInstance().getDatabasePath(file.getPath().replace('\\', '_').replace('/', '_')).getPath();
		}
		return CoreApplication.getInstance().getDatabasePath(key.toLowerCase(Locale.US) + ".db").getPath();
	}

	/**
	 * The name of a table or column as SQL text: quoted, with inner quotes doubled.
	 */
	public static String quoteName(String name) {
		return "\"" + name.trim().replace("\"", "\"\"") + "\"";
	}

	/**
	 * Copies the name so that the statement text cannot change the caller's string.
	 */
	public void storeString(String value, Ref<String> target) {
		target.value = value == null ? "" : value.trim();
	}

	/**
	 * True when the column's database type holds the given text, e.g. "BINARY" or "INTEGER PRIMARY
	 * KEY".
	 */
	public boolean containsText(Column column, String text) {
		String dbType = column.getDbType();
		return dbType != null && dbType.toUpperCase(Locale.US).contains(text.toUpperCase(Locale.US));
	}

	/**
	 * How a date or time column is kept in the table: as a date, as SQL text, or as a date-time.
	 */
	public SqlTypes.DateConversion getFieldType(DataSource table, Column column) {
		String dbType = column.getDbType() == null ? "" : column.getDbType().toUpperCase(Locale.US);
		StorageAttribute storage = column.getStorage();
		if (storage == StorageAttribute.DATE_STRING || storage == StorageAttribute.DATE_INTEGER) {
			if (dbType.contains("TIMESTAMP") || dbType.contains("DATETIME"))
				return column.getPartOfDateTime() != 0 ? SqlTypes.DateConversion.DATETIME_TO_CHAR
						: SqlTypes.DateConversion.DATETIME4_TO_CHAR;
			if (dbType.contains("DATE"))
				return SqlTypes.DateConversion.DATE_TO_DATE;
			return SqlTypes.DateConversion.DATE_TO_SQLCHAR;
		}
		if (storage == StorageAttribute.TIME_STRING || storage == StorageAttribute.TIME_INTEGER)
			return SqlTypes.DateConversion.TIME_TO_CHAR;
		return SqlTypes.DateConversion.NONE;
	}

	/**
	 * length bytes of buffer from offset; bytes past the end of the buffer are zero.
	 */
	public byte[] copyRange(byte[] buffer, int offset, int length) {
		if (buffer == null)
			return new byte[length];
		if (offset >= buffer.length)
			return new byte[length];
		return Arrays.copyOfRange(buffer, offset, offset + length);
	}

	/**
	 * The value that bytes of a position buffer hold, by field type: text for alpha, unicode,
	 * date and time (as kept in the buffer), a number for numeric, a boolean, or the bytes.
	 */
	public Object decodeValue(byte[] data, DataTypes.FieldType type) {
		switch (type) {
		case ALPHA:
		case DATE:
		case TIME:
			return new String(data, Charset.forName("ISO-8859-1"));
		case UNICODE:
			return new String(data, Charset.forName("UTF-16LE"));
		case NUMERIC:
			if (data.length == 8)
				return Double.longBitsToDouble(java.nio.ByteBuffer.wrap(data).getLong());
			if (data.length == 4)
				return java.nio.ByteBuffer.wrap(data).getInt();
			if (data.length == 2)
				return java.nio.ByteBuffer.wrap(data).getShort();
			return new String(data, Charset.forName("ISO-8859-1")).trim();
		case BOOLEAN:
			return data.length > 0 && data[0] != 0;
		default:
			return data;
		}
	}

	// ---------------------------------------------------------------- SQLDA variables

	/**
	 * The value last given to bindNumber, as it is bound for a binary table.
	 */
	public String boundNumber;

	/**
	 * Makes the variable of an SQL value from its column: SQL type, affinity, length, date
	 * conversion and null indicator; with setValue the value is copied into it too. A variable of
	 * a value with no storage (the row id) keeps its SQL type.
	 *
	 * @param isParameter
	 *            the variable is bound as a statement parameter
	 * @param setValue
	 *            the value of the SQL value goes to the variable
	 * @param whereMask
	 *            the variable is bound in a WHERE clause (old values)
	 */
	public void fillSqlVar(Ref<SqlValue> sqlValue, boolean isParameter, boolean setValue, boolean whereMask) {
		SqlValue sv = sqlValue.value;
		ColumnBinding var = sv.var;
		var.name = sv.name;
		var.column = sv.column;
		var.length = sv.length;
		var.size = sv.length;
		if (sv.storage != null && sv.storage != StorageAttribute.NONE) {
			var.sqlType = sqlTypeOf(sv);
			var.type = var.sqlType;
			var.typeName = var.sqlType.name();
			var.affinity = affinityOf(sv);
		}
		var.conversion = sv.table != null && sv.column != null ? getFieldType(sv.table, sv.column) : SqlTypes.DateConversion.NONE;
		var.kind = new ColumnBinding.Kind(sv.storage == StorageAttribute.NUMERIC_STRING ? FieldKind.NUMERIC_STRING : FieldKind.NONE);
		var.nullIndicatorPos = sv.nullIndicator >= 0 ? sv.nullIndicator : -2;
		if (sv.column != null && sv.column.isBlob() && !containsText(sv.column, "BINARY"))
			var.isBlob = true;
		if (isParameter && whereMask)
			var.indicator = sv.position;
		if (setValue) {
			var.value = sv.value;
			var.data = sv.value;
			var.nullIndicator = sv.value == null ? 1 : 0;
			if (!isParameter || !whereMask)
				var.indicator = sv.value == null ? -1 : 0;
		}
	}

	/**
	 * Puts the value of an SQL value into its variable, converted to the variable's SQL type.
	 *
	 * @param index
	 *            the index of the variable in its SQLDA
	 * @param mode
	 *            how the value is converted (passed on to addValueSqlData)
	 */
	public void fillSqlVarValue(ColumnBinding var, SqlValue sqlValue, int index, boolean whereMask, int mode) {
		Object value = sqlValue.value;
		if (value instanceof byte[] && !var.isBlob && sqlValue.column != null)
			value = decodeValue((byte[]) value, sqlValue.column.getFieldType());
		if (value == null) {
			var.data = null;
			var.value = null;
			var.nullIndicator = 1;
			var.indicator = -1;
			return;
		}
		Ref<Object> data = new Ref<Object>(var.data);
		addValueSqlData(data, var.length, var.sqlType, var.size, sqlValue.column, value instanceof byte[] ? null : value.toString(),
				mode, var.isLowerBound);
		var.data = value instanceof byte[] ? value : data.value;
		var.value = var.data;
		var.nullIndicator = 0;
		if (!whereMask)
			var.indicator = 0;
		Logger.getInstance().debug("fillSqlVarValue(): var %1$s = %2$s", index, var.data);
	}

	/**
	 * The text of a value as the data of a variable of the given SQL type: a number for the
	 * integer and real types, 1 or 0 for a boolean, the bytes for a binary type, otherwise the
	 * text cut to the length (a lower bound of a text range is kept whole).
	 */
	public void addValueSqlData(Ref<Object> data, int length, SqlTypes.SqlType sqlType, int size, Column column, String value,
			int mode, boolean isLowerBound) {
		if (value == null) {
			data.value = null;
			return;
		}
		String text = value;
		try {
			switch (sqlType) {
			case SQL3TYPE_UI1:
			case SQL3TYPE_I2:
			case SQL3TYPE_I4:
			case SQL3TYPE_I8:
			case SQL3TYPE_ROWID:
				data.value = text.trim().length() == 0 ? 0L : new java.math.BigDecimal(text.trim()).longValue();
				return;
			case SQL3TYPE_R4:
			case SQL3TYPE_R8:
				data.value = text.trim().length() == 0 ? 0d : Double.parseDouble(text.trim());
				return;
			case SQL3TYPE_NUMERIC:
			case SQL3TYPE_DECIMAL:
				data.value = text.trim().length() == 0 ? "0" : new java.math.BigDecimal(text.trim()).toPlainString();
				return;
			case SQL3TYPE_BOOL:
				String b = text.trim();
				data.value = (short) (b.equals("1") || b.equalsIgnoreCase("TRUE") || b.equalsIgnoreCase("Y") ? 1 : 0);
				return;
			case SQL3TYPE_BYTES:
				data.value = text.getBytes(Charset.forName("ISO-8859-1"));
				return;
			default:
				break;
			}
		} catch (NumberFormatException e) {
			Logger.getInstance().debug("addValueSqlData(): not a number: %1$s", text);
		}
		if (!isLowerBound && length > 0 && text.length() > length)
			text = text.substring(0, length);
		data.value = text;
	}

	private SqlTypes.SqlType sqlTypeOf(SqlValue sv) {
		String dbType = sv.column != null && sv.column.getDbType() != null ? sv.column.getDbType().toUpperCase(Locale.US) : "";
		switch (sv.storage) {
		case UNICODE_ZSTRING:
			return SqlTypes.SqlType.SQL3TYPE_WSTR;
		case NUMERIC_SIGNED:
			switch (sv.length) {
			case 1:
				return SqlTypes.SqlType.SQL3TYPE_UI1;
			case 2:
				return SqlTypes.SqlType.SQL3TYPE_I2;
			case 8:
				return SqlTypes.SqlType.SQL3TYPE_I8;
			default:
				return SqlTypes.SqlType.SQL3TYPE_I4;
			}
		case NUMERIC_FLOAT:
			return sv.length == 4 ? SqlTypes.SqlType.SQL3TYPE_R4 : SqlTypes.SqlType.SQL3TYPE_R8;
		case NUMERIC_PACKED_DEC:
			return dbType.contains("NUMERIC") ? SqlTypes.SqlType.SQL3TYPE_NUMERIC : SqlTypes.SqlType.SQL3TYPE_DECIMAL;
		case BOOLEAN_INTEGER:
			return SqlTypes.SqlType.SQL3TYPE_BOOL;
		case DATE_INTEGER:
		case TIME_INTEGER:
			return SqlTypes.SqlType.SQL3TYPE_I4;
		case DATE_STRING:
			if (dbType.contains("TIMESTAMP") || dbType.contains("DATETIME"))
				return SqlTypes.SqlType.SQL3TYPE_DBTIMESTAMP;
			return dbType.contains("DATE") ? SqlTypes.SqlType.SQL3TYPE_DBDATE : SqlTypes.SqlType.SQL3TYPE_STR;
		case TIME_STRING:
			return dbType.contains("TIME") && !dbType.contains("TIMESTAMP") ? SqlTypes.SqlType.SQL3TYPE_DBTIME : SqlTypes.SqlType.SQL3TYPE_STR;
		case BLOB:
		case ANSI_BLOB:
		case UNICODE_BLOB:
		case BINARY:
			return SqlTypes.SqlType.SQL3TYPE_BYTES;
		default:
			return SqlTypes.SqlType.SQL3TYPE_STR;
		}
	}

	private static SqlTypes.TypeAffinity affinityOf(SqlValue sv) {
		if (sv.column != null && sv.column.getDbType() != null && sv.column.getDbType().trim().length() > 0)
			return SqlTypes.TypeAffinity.fromDeclaredType(sv.column.getDbType());
		switch (sv.storage) {
		case NUMERIC_SIGNED:
		case BOOLEAN_INTEGER:
		case DATE_INTEGER:
		case TIME_INTEGER:
			return SqlTypes.TypeAffinity.TYPE_AFFINITY_INTEGER;
		case NUMERIC_FLOAT:
			return SqlTypes.TypeAffinity.TYPE_AFFINITY_REAL;
		case NUMERIC_PACKED_DEC:
		case NUMERIC_STRING:
			return SqlTypes.TypeAffinity.TYPE_AFFINITY_NUMERIC;
		case ALPHA_ZSTRING:
		case UNICODE_ZSTRING:
		case DATE_STRING:
		case TIME_STRING:
			return SqlTypes.TypeAffinity.TYPE_AFFINITY_TEXT;
		default:
			return SqlTypes.TypeAffinity.TYPE_AFFINITY_NONE;
		}
	}

	// ---------------------------------------------------------------- cursors and ranges

	/**
	 * True when the column is one of the output fields of the cursor.
	 */
	public boolean containsField(RangeContext context, Column column) {
		return context.getDescriptor().getFields().contains(column);
	}

	/**
	 * The index of the column among the cursor's fields, or -1.
	 */
	public int getDbCrsrIndex(RangeContext context, Column column) {
		List<Column> fields = context.getDescriptor().getFields();
		for (int i = 0; i < fields.size(); i++)
			if (fields.get(i) == column || (fields.get(i) != null && column != null && fields.get(i).getId() == column.getId()))
				return i;
		return -1;
	}

	/**
	 * Starts the position of a cursor afresh: for each segment of its position key, the index of
	 * its field among the output fields, or (for a field that is not one) an index past them.
	 */
	public void emptyPositions(RangeContext context) {
		CursorState state = cursorStates2.get(context);
		if (state == null) {
			state = new CursorState();
			cursorStates2.put(context, state);
		}
		state.dbPosFieldIndexes = new ArrayList<Integer>();
		state.dbPosBuffer = null;
		if (state.dbPosIndex == null)
			return;
		int extra = context.getDescriptor().getFields().size();
		for (int i = 0; i < state.dbPosIndex.segments.size(); i++) {
			int idx = getDbCrsrIndex(context, state.dbPosIndex.segments.get(i).getColumn());
			state.dbPosFieldIndexes.add(idx >= 0 ? idx : extra++);
		}
	}

	/**
	 * How a range limits a field: 1 from its lower value, 2 up to its upper value, 3 between the
	 * two, 4 equal to the one value, 5 not at all, 6 and 7 as 1 and 2 but excluding the value,
	 * 8 nothing can match (lower above upper).
	 */
	public char getRangeSelect(RangeContext context, Range range, Column column, boolean isDate, char rangeType) {
		boolean hasMin = isBound(range.getMin());
		boolean hasMax = isBound(range.getMax());
		if (!hasMin && !hasMax)
			return '\u0005';
		if (hasMin && !hasMax)
			return range.getMin().isInclusive() ? '\u0001' : '\u0006';
		if (!hasMin)
			return range.getMax().isInclusive() ? '\u0002' : '\u0007';
		String min = range.getMin().getData().getValue().toString();
		String max = range.getMax().getData().getValue().toString();
		int cmp = compareBounds(min, max, column);
		if (cmp == 0)
			return '\u0004';
		if (cmp > 0)
			return '\b';
		return '\u0003';
	}

	private static boolean isBound(BoundaryValue boundary) {
		return boundary != null && !boundary.isDiscarded() && boundary.getKind() != RangeValueType.RANGE_MIN_MAX
				&& boundary.getData() != null && !boundary.getData().isNull()
				&& boundary.getData().getValue() != null;
	}

	private static int compareBounds(String min, String max, Column column) {
		if (column != null && column.getFieldType() == DataTypes.FieldType.NUMERIC) {
			try {
				return new java.math.BigDecimal(min.trim()).compareTo(new java.math.BigDecimal(max.trim()));
			} catch (NumberFormatException e) {
				// compared as text below
			}
		}
		return min.compareTo(max);
	}

	/**
	 * Keeps the upper value of a text range of a binary table as it is bound: the text padded to
	 * the field's length with the highest character, so that every value with that start is in
	 * the range.
	 */
	public void bindNumber(String value, int length) {
		StringBuilder bound = new StringBuilder(value == null ? "" : value);
		while (bound.length() < length)
			bound.append('\u00ff');
		boundNumber = bound.toString();
	}

	// ---------------------------------------------------------------- dates and times

	/**
	 * A date kept as YYYYMMDD as SQL text YYYY-MM-DD; length 8 keeps YYYYMMDD.
	 */
	public void convertDate(String date, Ref<String> result, int length) {
		String digits = digits(date, 8, '0');
		if (length == 8 && date != null && date.indexOf('-') < 0)
			result.value = digits;
		else
			result.value = digits.substring(0, 4) + "-" + digits.substring(4, 6) + "-" + digits.substring(6, 8);
	}

	/**
	 * A time kept as HHMMSS as SQL text HH:MM:SS.
	 */
	public void convertTime(String time, Ref<String> result) {
		String digits = digits(time, 6, '0');
		result.value = digits.substring(0, 2) + ":" + digits.substring(2, 4) + ":" + digits.substring(4, 6);
	}

	/**
	 * The time part of a date-time column as SQL text HH:MM:SS, cut to length.
	 */
	public void convertTimePart(String time, Ref<String> result, int length) {
		convertTime(time, result);
		if (length > 0 && result.value.length() > length)
			result.value = result.value.substring(0, length);
	}

	/**
	 * A time as a full SQL date-time on the first day: 0001-01-01 HH:MM:SS, cut to length.
	 */
	public void convertToFullTime(String time, Ref<String> result, int length) {
		Ref<String> part = new Ref<String>(null);
		convertTime(time, part);
		result.value = "0001-01-01 " + part.value;
		if (length > 0 && result.value.length() > length)
			result.value = result.value.substring(0, length);
	}

	/**
	 * A date (YYYYMMDD) and a time (HHMMSS) as SQL text YYYY-MM-DD HH:MM:SS.
	 */
	public void convertDateTime(String date, String time, Ref<String> result, int length) {
		Ref<String> datePart = new Ref<String>(null);
		Ref<String> timePart = new Ref<String>(null);
		convertDate(date, datePart, 10);
		convertTime(time, timePart);
		result.value = datePart.value + " " + timePart.value;
	}

	/**
	 * The digits of a value, cut or filled with the filler to the count.
	 */
	private static String digits(String value, int count, char filler) {
		StringBuilder digits = new StringBuilder();
		if (value != null)
			for (int i = 0; i < value.length() && digits.length() < count; i++)
				if (Character.isDigit(value.charAt(i)))
					digits.append(value.charAt(i));
		while (digits.length() < count)
			digits.append(filler);
		return digits.toString();
	}

	/**
	 * A time read from the database (HH:MM:SS) as the buffer keeps it: its digits, used length
	 * of them (HHMMSS); the current text is returned when the database gave none.
	 */
	public String bindText(String dbTime, String current, int usedLength) {
		if (dbTime == null || dbTime.trim().length() == 0)
			return current;
		String time = dbTime.trim();
		int space = time.indexOf(' ');
		if (space >= 0 && time.indexOf(':') > space)
			time = time.substring(space + 1);
		return digits(time, usedLength > 0 ? usedLength : 6, '0');
	}
}
