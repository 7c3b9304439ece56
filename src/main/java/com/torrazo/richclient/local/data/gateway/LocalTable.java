/*
 * Turns one data source definition into SQLite: column names and declared types, CREATE statements
 * for the table and its keys, and SELECT, INSERT, UPDATE and DELETE texts. Rows are addressed by
 * SQLite's rowid, which every SELECT returns first and every UPDATE and DELETE takes as its last
 * parameter. bindRecord and readRecord map record fields to these statements by position, so the
 * order of dataSource.columns is what all statement texts, bindings and cursor reads must agree
 * on.
 */
package com.torrazo.richclient.local.data.gateway;

import com.torrazo.richclient.datasource.Column;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.datasource.Index;
import com.torrazo.richclient.datasource.Segment;
import com.torrazo.richclient.value.model.FieldValue;
import com.torrazo.richclient.value.model.RecordBuffer;
import com.torrazo.sql.SqliteGateway;
import com.torrazo.util.DataTypes;
import com.torrazo.util.storage.StorageAttribute;

import net.sqlcipher.database.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The SQL form of a data source: the table made from its DBH definition (columns and real keys),
 * the statements that read and write its rows, and the mapping of record values to bound
 * parameters and back. Values always go into statements as parameters.
 */
public class LocalTable {

	private final DataSource dataSource;
	private final String tableName;

	public LocalTable(DataSource dataSource, String tableName) {
		this.dataSource = dataSource;
		// A null or blank name falls back to the data source's name, and a given name is trimmed,
		// so " Orders " becomes Orders.
		this.tableName = tableName != null && tableName.trim().length() > 0 ? tableName.trim() : dataSource.getName();
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public String getTableName() {
		return tableName;
	}

	public String getQuotedName() {
		return SqliteGateway.quoteName(tableName);
	}

	/**
	 * The database a data source's table lives in: its DBH dbase_name.
	 */
	public static String databaseOf(DataSource dataSource) {
		return dataSource.getTableName();
	}

	/**
	 * The name of a column in the table: its database name, else its name, else F and its id.
	 */
	public static String columnName(Column column) {
		if (column.getDbName() != null && column.getDbName().trim().length() > 0)
			return column.getDbName().trim();
		if (column.getName() != null && column.getName().trim().length() > 0)
			return column.getName().trim();
		// Example: a column with a blank database name, a blank name and id 7 is stored as F7.
		return "F" + column.getId();
	}

	/**
	 * The declared SQL type of a column: the database type of the definition when it has one,
	 * otherwise one that fits its field type and storage.
	 */
	public static String columnType(Column column) {
		if (column.getDbType() != null && column.getDbType().trim().length() > 0)
			return column.getDbType().trim();
		DataTypes.FieldType type = column.getFieldType();
		StorageAttribute storage = column.getStorage();
		if (type == null)
			return "TEXT";
		// Example: a NUMERIC column stored NUMERIC_SIGNED with 0 decimals is INTEGER and with 2
		// decimals NUMERIC; a NUMERIC_FLOAT one is REAL whatever its decimals.
		switch (type) {
		case NUMERIC:
			if (storage == StorageAttribute.NUMERIC_FLOAT)
				return "REAL";
			if (storage == StorageAttribute.NUMERIC_SIGNED && column.getDecimals() == 0)
				return "INTEGER";
			return "NUMERIC";
		case BOOLEAN:
			return "INTEGER";
		case DATE:
			return storage == StorageAttribute.DATE_INTEGER ? "INTEGER" : "TEXT";
		case TIME:
			return storage == StorageAttribute.TIME_INTEGER ? "INTEGER" : "TEXT";
		case BLOB:
		case BLOB_VECTOR:
			return "BLOB";
		default:
			return "TEXT";
		}
	}

	public String createTableSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getQuotedName()).append(" (");
		List<Column> columns = dataSource.columns;
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0)
				sql.append(", ");
			sql.append(SqliteGateway.quoteName(columnName(columns.get(i)))).append(' ').append(columnType(columns.get(i)));
		}
		// A definition without columns still gets one ROW_ID column, so the CREATE TABLE statement
		// keeps a column list.
		if (columns.isEmpty())
			sql.append("ROW_ID INTEGER");
		return sql.append(')').toString();
	}

	/**
	 * One CREATE INDEX statement for each real key that has segments.
	 */
	public List<String> createIndexSql() {
		List<String> result = new ArrayList<String>();
		for (Index index : dataSource.indexes) {
			// Virtual keys and keys without segments get no SQLite index; a key whose segments all
			// lack a column gives an empty list and is skipped too.
			if (index.hasFlag(Index.IndexFlag.KEY_TYPE_VIRTUAL) || index.segments == null || index.segments.isEmpty())
				continue;
			String orderBy = orderBy(index, false);
			if (orderBy.length() == 0)
				continue;
			// Index names join the table name and the key id, so table Orders with key 3 gives
			// Orders_K3, and one definition under two table names gets separate indexes.
			String name = tableName + "_K" + index.getId();
			// Keys with the unique flag become UNIQUE indexes, so an insert or update that repeats
			// such a key fails with a constraint exception.
			result.add("CREATE " + (index.hasFlag(Index.IndexFlag.UNIQUE_KEY_MODE_MASK) ? "UNIQUE " : "") + "INDEX IF NOT EXISTS "
					+ SqliteGateway.quoteName(name) + " ON " + getQuotedName() + " (" + orderBy + ")");
		}
		return result;
	}

	/**
	 * The columns of a key as an ORDER BY list; reversed flips each direction.
	 */
	public static String orderBy(Index index, boolean reversed) {
		StringBuilder sql = new StringBuilder();
		if (index == null || index.segments == null)
			return "";
		for (Segment segment : index.segments) {
			if (segment.getColumn() == null)
				continue;
			// Example: segments A ascending and B descending give "A" ASC, "B" DESC; reversed they
			// give "A" DESC, "B" ASC.
			boolean descending = segment.hasFlag(Segment.SegmentFlag.SEG_DIR_DESCENDING_MASK);
			if (reversed)
				descending = !descending;
			if (sql.length() > 0)
				sql.append(", ");
			sql.append(SqliteGateway.quoteName(columnName(segment.getColumn()))).append(descending ? " DESC" : " ASC");
		}
		return sql.toString();
	}

	public String columnList() {
		StringBuilder sql = new StringBuilder();
		for (Column column : dataSource.columns) {
			if (sql.length() > 0)
				sql.append(", ");
			sql.append(SqliteGateway.quoteName(columnName(column)));
		}
		return sql.toString();
	}

	/**
	 * SELECT rowid and all columns, with the given condition (parameters marked '?') and order.
	 */
	public String selectSql(String where, String orderBy) {
		StringBuilder sql = new StringBuilder("SELECT rowid");
		if (!dataSource.columns.isEmpty())
			sql.append(", ").append(columnList());
		sql.append(" FROM ").append(getQuotedName());
		if (where != null && where.length() > 0)
			sql.append(" WHERE ").append(where);
		// ORDER BY always ends with rowid, which breaks ties between equal keys and makes the
		// order repeatable; query in TableOperations relies on the text ending with that word when
		// it reverses it.
		sql.append(" ORDER BY ");
		if (orderBy != null && orderBy.length() > 0)
			sql.append(orderBy).append(", ");
		sql.append("rowid");
		return sql.toString();
	}

	public String insertSql() {
		StringBuilder values = new StringBuilder();
		// One placeholder per column in definition order, matching columnList and the indexes
		// bindRecord uses.
		for (int i = 0; i < dataSource.columns.size(); i++)
			values.append(i == 0 ? "?" : ", ?");
		return "INSERT INTO " + getQuotedName() + " (" + columnList() + ") VALUES (" + values + ")";
	}

	public String updateSql() {
		StringBuilder sql = new StringBuilder("UPDATE ").append(getQuotedName()).append(" SET ");
		for (int i = 0; i < dataSource.columns.size(); i++) {
			if (i > 0)
				sql.append(", ");
			sql.append(SqliteGateway.quoteName(columnName(dataSource.columns.get(i)))).append(" = ?");
		}
		// The rowid parameter comes after all column parameters, at index columns.size() + 1.
		return sql.append(" WHERE rowid = ?").toString();
	}

	public String deleteSql() {
		return "DELETE FROM " + getQuotedName() + " WHERE rowid = ?";
	}

	/**
	 * Binds the values of a record to the parameters from index first on; a null value of a
	 * column that does not allow nulls is replaced by the column's default.
	 */
	public void bindRecord(SQLiteStatement statement, RecordBuffer record, int first) {
		for (int i = 0; i < dataSource.columns.size(); i++) {
			Column column = dataSource.columns.get(i);
			// When the record is null or shorter than the definition, the missing fields are
			// treated as null.
			FieldValue field = record != null && i < record.size() ? record.getField(i) : null;
			Object value = field == null || field.isNull() ? null : field.getValue();
			if (value == null && !column.isNullAllowed())
				value = column.getDefaultValue();
			// first is the 1-based parameter index of the first column; insert and update both
			// pass 1.
			bindValue(statement, first + i, column, value);
		}
	}

	/**
	 * Boolean is tested before Number, and Double or Float before other numbers, so true binds 1
	 * and 2.5 stays a double instead of being cut to 2 by longValue. Text for a BOOLEAN column is
	 * bound as 1 or 0 through isTrue, so Y becomes 1 and N becomes 0.
	 */
	public static void bindValue(SQLiteStatement statement, int index, Column column, Object value) {
		if (value == null)
			statement.bindNull(index);
		else if (value instanceof byte[])
			statement.bindBlob(index, (byte[]) value);
		else if (value instanceof Boolean)
			statement.bindLong(index, ((Boolean) value) ? 1 : 0);
		else if (value instanceof Double || value instanceof Float)
			statement.bindDouble(index, ((Number) value).doubleValue());
		else if (value instanceof Number)
			statement.bindLong(index, ((Number) value).longValue());
		else if (column != null && column.getFieldType() == DataTypes.FieldType.BOOLEAN)
			statement.bindLong(index, isTrue(value.toString()) ? 1 : 0);
		else
			statement.bindString(index, value.toString());
	}

	private static boolean isTrue(String text) {
		String value = text.trim();
		// Only 1, true and Y count as true, the words in any case and with spaces trimmed;
		// anything else, including yes, is false.
		return value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("Y");
	}

	/**
	 * Reads the current row of a cursor made by selectSql into the record (one value per column)
	 * and returns the row id.
	 */
	public long readRecord(android.database.Cursor cursor, RecordBuffer record) {
		// The record is padded with empty fields up to the column count so getField(i) never runs
		// past its end; extra fields are left untouched.
		while (record.size() < dataSource.columns.size())
			record.add(new FieldValue());
		for (int i = 0; i < dataSource.columns.size(); i++) {
			Column column = dataSource.columns.get(i);
			FieldValue field = record.getField(i);
			// Cursor column 0 is the rowid from selectSql, so definition column i is read at i +
			// 1.
			int idx = i + 1;
			if (cursor.isNull(idx)) {
				field.setValue(null);
				field.setNull(true);
				continue;
			}
			field.setNull(false);
			field.setValue(readValue(cursor, idx, column));
		}
		return cursor.getLong(0);
	}

	private static Object readValue(android.database.Cursor cursor, int idx, Column column) {
		DataTypes.FieldType type = column.getFieldType();
		int storageClass = cursor.getType(idx);
		// A BOOLEAN column accepts both text such as true and integers, where any nonzero integer
		// is true.
		if (type == DataTypes.FieldType.BOOLEAN)
			return storageClass == android.database.Cursor.FIELD_TYPE_STRING ? isTrue(cursor.getString(idx)) : cursor.getLong(idx) != 0;
		// Any value stored as BLOB comes back as bytes whatever the field type; NUMERIC gives Long
		// or Double by the stored class, and everything else, including numbers stored as text,
		// comes back as a String.
		if (type == DataTypes.FieldType.BLOB || type == DataTypes.FieldType.BLOB_VECTOR
				|| storageClass == android.database.Cursor.FIELD_TYPE_BLOB)
			return cursor.getBlob(idx);
		if (type == DataTypes.FieldType.NUMERIC) {
			if (storageClass == android.database.Cursor.FIELD_TYPE_INTEGER)
				return cursor.getLong(idx);
			if (storageClass == android.database.Cursor.FIELD_TYPE_FLOAT)
				return cursor.getDouble(idx);
		}
		return cursor.getString(idx);
	}

	/**
	 * True when the table's columns hold every column of the definition, compared by name
	 * without case.
	 */
	public boolean matches(List<String> existingColumns) {
		// Only definition columns are checked, so extra table columns are allowed; the names
		// compared are the ones columnName gives.
		for (Column column : dataSource.columns) {
			boolean found = false;
			for (String name : existingColumns)
				if (name.equalsIgnoreCase(columnName(column))) {
					found = true;
					break;
				}
			if (!found)
				return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return tableName.toUpperCase(Locale.US);
	}
}
