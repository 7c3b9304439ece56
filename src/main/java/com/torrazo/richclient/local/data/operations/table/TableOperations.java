/*
 * Builds Operation objects for the local SQLite data: the table life cycle, record writes, cursor
 * reads, transactions across connections, and application SQL. Every operation resolves its
 * gateway when it runs and connects to the database the data source names; the operations that run
 * SQL through the database object catch runtime exceptions and turn them into results through
 * failure. Cursor operations share state through an OperationContext: query opens the SQLite
 * cursor in its RuntimeCursor, readAt and RecordCursor move it and load the record and rowid, and
 * insert, update and delete use that rowid.
 */
package com.torrazo.richclient.local.data.operations.table;

import com.torrazo.richclient.data.access.cursor.RangeValueType;
import com.torrazo.richclient.datasource.Column;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.local.data.gateway.LocalTable;
import com.torrazo.richclient.local.data.gateway.commands.RecordCursor;
import com.torrazo.richclient.local.data.operations.OperationContext;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.sources.SourceManager;
import com.torrazo.richclient.value.model.BoundaryValue;
import com.torrazo.richclient.value.model.ErrorCode;
import com.torrazo.richclient.value.model.FieldValue;
import com.torrazo.richclient.value.model.Range;
import com.torrazo.richclient.engine.data.model.LocateFlag;
import com.torrazo.sql.DbConnection;
import com.torrazo.sql.SqlTypes;
import com.torrazo.sql.SqliteGateway;
import com.torrazo.util.Logger;
import com.torrazo.util.db.AccessMode;

import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The operations on the tables of the local data. Each call makes an operation that does its
 * work when executed and reports an OperationResult; the tables live in SQLite databases reached
 * through the local manager's gateway.
 */
public final class TableOperations {

	/**
	 * An operation on the local data, run by execute.
	 */
	public interface Operation {
		OperationResult execute();
	}

	private TableOperations() {
	}

	/** the connections that are inside an index context (one transaction each) */
	private static final List<DbConnection> indexContext = new ArrayList<DbConnection>();

	private static SqliteGateway gateway(SourceManager localManager) {
		// A null manager means the shared SqliteGateway instance.
		return localManager != null ? localManager.getGateway() : SqliteGateway.getInstance();
	}

	/**
	 * A failed result for an exception of the database: a missing table is FILE_NOT_EXIST, a
	 * broken unique key DUPLICATE_KEY, anything else ERROR.
	 */
	public static OperationResult failure(Exception e) {
		String message = e.getMessage() != null ? e.getMessage() : e.toString();
		// Every failure is logged, including the ones whose result the caller discards, as
		// tableColumns does.
		Logger.getInstance().writeErrorToLog("local data: " + message);
		// The message is tested for a missing table before the exception type. Example: a
		// SQLiteConstraintException whose message holds UNIQUE constraint failed becomes
		// DUPLICATE_KEY, and one with NOT NULL constraint failed becomes CONSTRAINT_FAILED.
		if (message.contains("no such table"))
			return new OperationResult(ErrorCode.FILE_NOT_EXIST, message);
		if (e instanceof SQLiteConstraintException)
			return new OperationResult(message.toUpperCase().contains("UNIQUE") ? ErrorCode.DUPLICATE_KEY
					: ErrorCode.CONSTRAINT_FAILED, message);
		return new OperationResult(ErrorCode.ERROR, message);
	}

	private static DbConnection connect(SqliteGateway gateway, DataSource dataSource) {
		return gateway.connect(LocalTable.databaseOf(dataSource));
	}

	private static OperationResult connectFailure(SqliteGateway gateway) {
		return new OperationResult(ErrorCode.ERROR, gateway.errorMessage);
	}

	private static boolean exists(SqliteGateway gateway, DbConnection conn, String tableName) {
		// The executor reports an existing table as 0.
		return gateway.executor.tableExists(conn, tableName) == 0;
	}

	/**
	 * Creates the table and its keys when missing.
	 */
	private static OperationResult ensureTable(SqliteGateway gateway, DbConnection conn, LocalTable table) {
		// An existing table is accepted as it is: its columns are not compared with the definition
		// and missing indexes are not added.
		if (exists(gateway, conn, table.getTableName()))
			return new OperationResult();
		if (gateway.executor.executeStatement(table.createTableSql(), conn) != 0)
			return new OperationResult(ErrorCode.ERROR, gateway.errorMessage);
		// Indexes are created after the table; if one fails, the table stays created and the later
		// keys are not tried.
		for (String sql : table.createIndexSql())
			if (gateway.executor.executeStatement(sql, conn) != 0)
				return new OperationResult(ErrorCode.ERROR, gateway.errorMessage);
		return new OperationResult();
	}

	// ---- tables ----

	public static Operation dropTable(final String tableName, final DataSource dataSource, final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				SqliteGateway gateway = gateway(localManager);
				DbConnection conn = connect(gateway, dataSource);
				if (conn == null)
					return connectFailure(gateway);
				LocalTable table = new LocalTable(dataSource, tableName);
				// Dropping a missing table gives FILE_NOT_EXIST, not success.
				if (!exists(gateway, conn, table.getTableName()))
					return new OperationResult(ErrorCode.FILE_NOT_EXIST, table.getTableName());
				if (gateway.executor.drop(conn, table.getQuotedName(), SqlTypes.DropType.SQL3_DROP_TABLE) != 0)
					return new OperationResult(ErrorCode.ERROR, gateway.errorMessage);
				return new OperationResult();
			}
		};
	}

	/**
	 * Opens a table: for writing (or with CHECK_EXIST set) a missing table is created from the
	 * definition; for reading it must exist.
	 */
	public static Operation openTable(final String tableName, final DataSource dataSource, final AccessMode accessMode,
			final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				SqliteGateway gateway = gateway(localManager);
				DbConnection conn = connect(gateway, dataSource);
				if (conn == null)
					return connectFailure(gateway);
				LocalTable table = new LocalTable(dataSource, tableName);
				// With write access an existing table succeeds even when its columns differ from
				// the definition, because ensureTable does not compare them.
				if (accessMode == AccessMode.WRITE || dataSource.hasFlag(DataSource.TableFlag.CHECK_EXIST_MASK))
					return ensureTable(gateway, conn, table);
				if (!exists(gateway, conn, table.getTableName()))
					return new OperationResult(ErrorCode.FILE_NOT_EXIST, table.getTableName());
				return new OperationResult();
			}
		};
	}

	public static Operation closeTable(final DataSource dataSource, final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				SqliteGateway gateway = gateway(localManager);
				// Only the gateway's cached table info for this data source is removed; the
				// connection and any open cursors on the table stay as they are.
				gateway.tableInfos.remove(dataSource);
				return new OperationResult();
			}
		};
	}

	/**
	 * Succeeds when the table of the data source is in its local database and can be read: it
	 * exists and has columns. A table whose columns differ from the definition is valid too; the
	 * repository synchronizer converts such tables.
	 */
	public static Operation validateTable(final String tableName, final DataSource dataSource, final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				SqliteGateway gateway = gateway(localManager);
				DbConnection conn = connect(gateway, dataSource);
				if (conn == null)
					return connectFailure(gateway);
				LocalTable table = new LocalTable(dataSource, tableName);
				if (!exists(gateway, conn, table.getTableName()))
					return new OperationResult(ErrorCode.FILE_NOT_EXIST, table.getTableName());
				List<String> columns = tableColumns(conn, table);
				if (columns == null || columns.isEmpty())
					return new OperationResult(ErrorCode.ERROR, "table " + table.getTableName() + " cannot be read");
				return new OperationResult();
			}
		};
	}

	/**
	 * Succeeds when the table exists and has every column of the definition.
	 */
	public static Operation checkTable(final String tableName, final DataSource dataSource, final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				// Runs the whole validation first, so the database is connected twice; a
				// validation failure such as FILE_NOT_EXIST is passed on unchanged.
				OperationResult result = validateTable(tableName, dataSource, localManager).execute();
				if (!result.isSuccess())
					return result;
				SqliteGateway gateway = gateway(localManager);
				DbConnection conn = connect(gateway, dataSource);
				LocalTable table = new LocalTable(dataSource, tableName);
				if (conn == null)
					return connectFailure(gateway);
				List<String> columns = tableColumns(conn, table);
				// Uses LocalTable.matches, so extra columns in the table pass and only missing
				// definition columns fail.
				if (columns == null || !table.matches(columns))
					return new OperationResult(ErrorCode.ERROR, "table " + table.getTableName() + " does not match its definition");
				return new OperationResult();
			}
		};
	}

	/**
	 * The column names of a table, or null when they cannot be read.
	 */
	private static List<String> tableColumns(DbConnection conn, LocalTable table) {
		List<String> columns = new ArrayList<String>();
		android.database.Cursor cursor = null;
		try {
			// table_info gives one row per column; only its name column is collected, in table
			// order.
			cursor = conn.database.rawQuery("PRAGMA table_info(" + table.getQuotedName() + ")", null);
			int nameIdx = cursor.getColumnIndex("name");
			while (cursor.moveToNext())
				columns.add(cursor.getString(nameIdx));
			return columns;
		} catch (RuntimeException e) {
			// The failure is logged and its result dropped; the caller sees only null.
			failure(e);
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Makes the table of a data source under the given name, from the definition and with the
	 * given columns (all of the definition's when none are given).
	 */
	public static Operation createOperation(final String tableName, final DataSource definition, final List<Column> columns,
			final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				SqliteGateway gateway = gateway(localManager);
				DbConnection conn = connect(gateway, definition);
				if (conn == null)
					return connectFailure(gateway);
				DataSource source = definition;
				// The definition is copied only when a column list is given and its size differs
				// from the definition's; a list of the same size, even one with other columns, is
				// ignored. Example: a definition of 5 columns and a list of 3 builds the table
				// from a copy that holds those 3, and the shared definition keeps all 5.
				if (columns != null && !columns.isEmpty() && columns.size() != definition.columns.size()) {
					try {
						source = (DataSource) definition.deepCopy();
					} catch (CloneNotSupportedException e) {
						return failure(e);
					}
					source.columns.clear();
					source.columns.addAll(columns);
				}
				return ensureTable(gateway, conn, new LocalTable(source, tableName));
			}
		};
	}

	public static Operation createView(final DataSource definition, final DataSource dataSource, final AccessMode accessMode,
			final SourceManager localManager) {
		// The table is named after dataSource, while its columns come from definition when one is
		// given.
		return openTable(dataSource.getName(), definition != null ? definition : dataSource, accessMode, localManager);
	}

	public static Operation createFiltered(final DataSource dataSource, final SourceManager localManager) {
		// A filtered view only checks an existing table against its definition and creates
		// nothing.
		return checkTable(dataSource.getName(), dataSource, localManager);
	}

	// ---- records ----

	/** What a record operation does with the table and its compiled statement. */
	private interface StatementWork {
		OperationResult run(LocalTable table, SQLiteStatement statement);
	}

	/**
	 * Connects to the context's data source, compiles the table's SQL, hands the statement to the
	 * work and closes it; a connection or SQL failure is the operation's result.
	 */
	private static Operation recordOperation(final OperationContext context, final SourceManager localManager,
			final boolean needsRow, final Function<LocalTable, String> sql, final StatementWork work) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				// The row check runs before connecting, so an update or delete with no current row
				// returns NO_RECORD without touching the database.
				if (needsRow && context.getRuntimeCursor().rowId < 0)
					return new OperationResult(ErrorCode.NO_RECORD);
				SqliteGateway gateway = gateway(localManager);
				DbConnection conn = connect(gateway, context.getDataSource());
				if (conn == null)
					return connectFailure(gateway);
				LocalTable table = context.getTable();
				SQLiteStatement statement = null;
				try {
					// The SQL text is built from the context's table at execute time, so a table
					// name set on the context after the operation was made is still used.
					statement = conn.database.compileStatement(sql.apply(table));
					return work.run(table, statement);
				} catch (RuntimeException e) {
					return failure(e);
				} finally {
					// The compiled statement is closed whether the work returns, reports a failure
					// or throws.
					if (statement != null)
						statement.close();
				}
			}
		};
	}

	public static Operation insertRecord(final OperationContext context, final SourceManager localManager) {
		return recordOperation(context, localManager, false, LocalTable::insertSql, (table, statement) -> {
			table.bindRecord(statement, context.getRuntimeCursor().getRecord(), 1);
			// The new row's rowid becomes the context's current row, so an update or delete right
			// after an insert acts on the inserted row.
			context.getRuntimeCursor().rowId = statement.executeInsert();
			// The updated fields are cleared only after a successful write; an exception leaves
			// them set.
			context.getCursorDefinition().getUpdatedFields().clear();
			return new OperationResult();
		});
	}

	/**
	 * Writes the context's record over its current row.
	 */
	public static Operation updateRecord(final OperationContext context, final SourceManager localManager) {
		return recordOperation(context, localManager, true, LocalTable::updateSql, (table, statement) -> {
			table.bindRecord(statement, context.getRuntimeCursor().getRecord(), 1);
			// Example: with 3 columns the values take parameters 1 to 3 and the rowid takes
			// parameter 4, matching updateSql.
			statement.bindLong(context.getDataSource().columns.size() + 1, context.getRuntimeCursor().rowId);
			// No changed row means the current row is no longer in the table; the context's rowid
			// is kept.
			if (statement.executeUpdateDelete() == 0)
				return new OperationResult(ErrorCode.NO_RECORD);
			context.getCursorDefinition().getUpdatedFields().clear();
			return new OperationResult();
		});
	}

	/**
	 * Deletes the context's current row.
	 */
	public static Operation deleteRecord(final OperationContext context, final SourceManager localManager) {
		return recordOperation(context, localManager, true, LocalTable::deleteSql, (table, statement) -> {
			statement.bindLong(1, context.getRuntimeCursor().rowId);
			if (statement.executeUpdateDelete() == 0)
				return new OperationResult(ErrorCode.NO_RECORD);
			// After the delete there is no current row, so a repeated delete or update returns
			// NO_RECORD; the open cursor and the record's values stay.
			context.getRuntimeCursor().rowId = -1;
			return new OperationResult();
		});
	}

	// ---- cursors ----

	public static RecordCursor createCursorFetch(OperationContext context, SourceManager localManager) {
		// The gateway is resolved now, when the cursor is made, not at execute time as in the
		// other operations.
		return new RecordCursor(context, gateway(localManager));
	}

	/**
	 * Checks that the cursor's table can be used: for writing it is created when missing.
	 */
	public static Operation prepareCursor(final OperationContext context, final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				OperationResult result = openTable(context.getTableName(), context.getDataSource(), context.getAccessMode(),
						localManager).execute();
				if (result.isSuccess())
					context.getRuntimeCursor().prepared = true;
				return result;
			}
		};
	}

	/**
	 * Opens the context's cursor on all rows in the order of its key, before the first row.
	 */
	public static Operation openCursor(final OperationContext context, final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				// Search direction and locate values are ignored here, and the rows follow the
				// key's forward order.
				return query(gateway(localManager), context, false, false);
			}
		};
	}

	public static Operation closeCursor(final OperationContext context, final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				context.getRuntimeCursor().close();
				return new OperationResult();
			}
		};
	}

	public static Operation releaseCursor(final OperationContext context, final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				// Unlike closeCursor, this also clears the prepared state and the pending updated
				// fields.
				context.getRuntimeCursor().close();
				context.getRuntimeCursor().prepared = false;
				context.getCursorDefinition().getUpdatedFields().clear();
				return new OperationResult();
			}
		};
	}

	/**
	 * Starts one transaction on every open connection, so the writes that follow are kept
	 * together until closeIndexContext.
	 */
	public static Operation openIndexContext(final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				SqliteGateway gateway = gateway(localManager);
				synchronized (indexContext) {
					for (DbConnection conn : gateway.getConnections()) {
						// Connections already in the list are skipped, so a second open starts no
						// nested transaction.
						if (indexContext.contains(conn))
							continue;
						if (gateway.executor.beginTransaction(conn) != 0)
							return new OperationResult(ErrorCode.ERROR, "cannot begin a transaction on " + conn.name);
						indexContext.add(conn);
					}
				}
				return new OperationResult();
			}
		};
	}

	/**
	 * Commits the transactions that openIndexContext started.
	 */
	public static Operation closeIndexContext(final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				OperationResult result = new OperationResult();
				synchronized (indexContext) {
					for (DbConnection conn : indexContext) {
						try {
							// Connections whose database is gone, or that are no longer in a
							// transaction, are skipped without error.
							if (conn.database != null && conn.database.inTransaction()) {
								conn.database.setTransactionSuccessful();
								conn.database.endTransaction();
							}
						} catch (RuntimeException e) {
							// A failure on one connection does not stop the others, and only the
							// last failure is returned.
							result = failure(e);
						}
					}
					// The list is emptied even after failures, so the next openIndexContext covers
					// every connection again.
					indexContext.clear();
				}
				return result;
			}
		};
	}

	// ---- queries of a record set ----

	public static Operation createOpen(final OperationContext context, final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				return query(gateway(localManager), context, false, false);
			}
		};
	}

	public static Operation createReopen(final OperationContext context, final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				// The old cursor is closed first, and DIR_REVERSED sets the direction, but locate
				// values are not applied.
				context.getRuntimeCursor().close();
				return query(gateway(localManager), context, context.getSearch().hasFlag(LocateFlag.DIR_REVERSED), false);
			}
		};
	}

	/**
	 * Opens the cursor on the rows that the locate values select (in reverse order when the
	 * search is reversed) and reads the first of them.
	 */
	public static Operation createLocate(final OperationContext context, final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				OperationResult result = query(gateway(localManager), context,
						context.getSearch().hasFlag(LocateFlag.DIR_REVERSED), true);
				if (!result.isSuccess())
					return result;
				// Reads the first row of the new result set, which in reverse is the last row in
				// key order.
				return readAt(context, true);
			}
		};
	}

	public static Operation createFetchTop(final OperationContext context, final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				// An open cursor is reused as it stands, so its earlier direction and locate
				// conditions still apply.
				if (!context.getRuntimeCursor().isOpen()) {
					OperationResult result = query(gateway(localManager), context, false, false);
					if (!result.isSuccess())
						return result;
				}
				return readAt(context, true);
			}
		};
	}

	public static Operation createFetchBottom(final OperationContext context, final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				if (!context.getRuntimeCursor().isOpen()) {
					OperationResult result = query(gateway(localManager), context, false, false);
					if (!result.isSuccess())
						return result;
				}
				// moveToLast gives the last row of the current order; on a reversed cursor that
				// row comes first in key order.
				return readAt(context, false);
			}
		};
	}

	private static OperationResult readAt(OperationContext context, boolean first) {
		OperationContext.RuntimeCursor runtime = context.getRuntimeCursor();
		try {
			// Callers open the cursor before this; an empty result set cannot move, and the
			// current row is cleared.
			boolean moved = first ? runtime.cursor.moveToFirst() : runtime.cursor.moveToLast();
			if (!moved) {
				runtime.rowId = -1;
				return new OperationResult(ErrorCode.NO_RECORD);
			}
			runtime.rowId = context.getTable().readRecord(runtime.cursor, runtime.getRecord());
			return new OperationResult();
		} catch (RuntimeException e) {
			return failure(e);
		}
	}

	/**
	 * Opens the context's SQLite cursor: the rows of its table in the order of the search key
	 * (reversed when asked), limited by the locate values when withLocate is set. The values
	 * are bound as parameters.
	 */
	private static OperationResult query(SqliteGateway gateway, OperationContext context, boolean reversed, boolean withLocate) {
		DbConnection conn = connect(gateway, context.getDataSource());
		if (conn == null)
			return connectFailure(gateway);
		LocalTable table = context.getTable();
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();
		if (withLocate)
			addLocateConditions(context, reversed, where, args);
		String orderBy = LocalTable.orderBy(context.getSearch().index, reversed);
		String sql = table.selectSql(where.toString(), orderBy);
		// selectSql always ends in rowid, so cutting those five characters and adding rowid DESC
		// reverses the tie-break too. Example: ORDER BY "A" DESC, rowid becomes ORDER BY "A" DESC,
		// rowid DESC.
		if (reversed)
			sql = sql.substring(0, sql.length() - "rowid".length()) + "rowid DESC";
		// The previous cursor is closed before the new query, so after a failure the context has
		// no open cursor and no current row.
		context.getRuntimeCursor().close();
		try {
			// The values go in as strings, in the order their placeholders were appended to where.
			context.getRuntimeCursor().cursor = conn.database.rawQuery(sql, args.toArray(new String[args.size()]));
			return new OperationResult();
		} catch (RuntimeException e) {
			return failure(e);
		}
	}

	/**
	 * A locate value of a column starts the search there: from it on (up to it when reversed);
	 * the upper value of a range ends it.
	 */
	private static void addLocateConditions(OperationContext context, boolean reversed, StringBuilder where, List<String> args) {
		List<Column> columns = context.getDataSource().columns;
		// Ranges whose field index falls outside the definition are skipped, and all conditions,
		// across columns and ranges, are joined with AND.
		for (Range range : context.getRuntimeCursor().getLocateValues()) {
			int idx = range.getFieldIndex();
			if (idx < 0 || idx >= columns.size())
				continue;
			String name = SqliteGateway.quoteName(LocalTable.columnName(columns.get(idx)));
			// Reversed, the bounds swap roles. Example: from 10 inclusive and to 20 exclusive give
			// "C" >= ? AND "C" < ? with 10 and 20 going forward, and "C" < ? AND "C" >= ? with 20
			// and 10 reversed: the same rows, read from the high end.
			BoundaryValue from = reversed ? range.getTo() : range.getFrom();
			BoundaryValue to = reversed ? range.getFrom() : range.getTo();
			if (hasValue(from)) {
				append(where, name + (reversed ? (from.isInclusive() ? " <= ?" : " < ?") : (from.isInclusive() ? " >= ?" : " > ?")));
				args.add(toArg(from.getValue()));
			}
			if (hasValue(to)) {
				append(where, name + (reversed ? (to.isInclusive() ? " >= ?" : " > ?") : (to.isInclusive() ? " <= ?" : " < ?")));
				args.add(toArg(to.getValue()));
			}
		}
	}

	/**
	 * True when the boundary limits the search: it has a value (a parameter or a min/max value)
	 * and is not left out.
	 */
	private static boolean hasValue(BoundaryValue boundary) {
		// A boundary with no value, a null FieldValue, a null-flagged value or a null inner value
		// adds no condition.
		return boundary != null && !boundary.isDiscarded() && boundary.getKind() != RangeValueType.RANGE_NO_VAL
				&& boundary.getValue() != null && !boundary.getValue().isNull()
				&& boundary.getValue().getValue() != null;
	}

	private static void append(StringBuilder where, String condition) {
		if (where.length() > 0)
			where.append(" AND ");
		where.append(condition);
	}

	private static String toArg(FieldValue value) {
		Object v = value.getValue();
		// Booleans go in as 1 and 0, the form bindValue stores them in, so a locate on a boolean
		// column compares against the stored integers.
		if (v instanceof Boolean)
			return ((Boolean) v) ? "1" : "0";
		return v.toString();
	}

	// ---- databases and statements ----

	public static Operation disconnect(final String databaseName, final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				SqliteGateway gateway = gateway(localManager);
				// Any nonzero result from the gateway is a failure carrying the gateway's last
				// message.
				if (gateway.disconnect(databaseName) != 0)
					return new OperationResult(ErrorCode.ERROR, gateway.errorMessage);
				return new OperationResult();
			}
		};
	}

	/**
	 * Runs a statement of the application on a local database, its values bound as parameters. A
	 * query is run to its end (its rows are counted); the result is only success or failure.
	 */
	public static Operation executeSql(final String databaseName, final String statement, final String[] parameters,
			final SourceManager localManager) {
		return new Operation() {
			@Override
			public OperationResult execute() {
				SqliteGateway gateway = gateway(localManager);
				DbConnection conn = gateway.connect(databaseName);
				if (conn == null)
					return connectFailure(gateway);
				String[] args = parameters != null ? parameters : new String[0];
				try {
					String head = statement.trim().toUpperCase();
					if (head.startsWith("SELECT") || head.startsWith("PRAGMA") || head.startsWith("WITH")) {
						android.database.Cursor cursor = conn.database.rawQuery(statement, args);
						try {
							// getCount runs the query through all its rows; the rows are
							// discarded, and only an exception makes the operation fail.
							cursor.getCount();
						} finally {
							cursor.close();
						}
					} else if (args.length > 0) {
						conn.database.execSQL(statement, args);
					} else {
						conn.database.execSQL(statement);
					}
					return new OperationResult();
				} catch (RuntimeException e) {
					return failure(e);
				}
			}
		};
	}
}
