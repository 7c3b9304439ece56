/*
 * Wraps an SQLCipher encrypted SQLite database behind integer return codes, where 0 is success.
 * Each operation catches any exception and maps it through toErrorCode, stores the code and
 * exception on the DbConnection, and passes it to recordError, which copies them into the shared
 * SqliteGateway. Statements go through StatementHandle objects in this order: prepare compiles
 * them, then bindParams and executeWithParams or executeInsert run them. For queries,
 * prepareAndExecute or queryWithParams opens a cursor, fetch reads it one row at a time, and
 * closeStatement or resetStatement releases it. Row values and bind parameters travel in
 * SqldaHandler variable lists, where "pair" entries marked -2 have no database column of their
 * own.
 */
package com.torrazo.sql;

import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.core.CoreApplication;
import com.torrazo.util.Logger;
import com.torrazo.util.enums.FieldKind;
import com.torrazo.util.enums.TableType;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteAbortException;
import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteDiskIOException;
import net.sqlcipher.database.SQLiteDoneException;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteFullException;
import net.sqlcipher.database.SQLiteMisuseException;
import net.sqlcipher.database.SQLiteStatement;

public class SqlLibrary
{
	/**
	 * Gateway state shared with the callers: the first-connection flag, the cursor lookup table
	 * used by fetch, the last SQL text and the last error code and message.
	 */
	private SqliteGateway context = null;
	
	public SqlLibrary(SqliteGateway sqlGat)
	{
		this.context = sqlGat;
	}
	

	/**
	 * Opens or creates the database at conn.path with conn.password and stores the handle in
	 * conn.database. Returns 0, or the mapped error code after recording it through recordError.
	 */
	public int open(DbConnection conn)
	{
		int retCode = 0;
		// The native SQLCipher libraries are loaded only while the gateway's active flag is set,
		// and the flag is cleared right after, so later opens skip the load.
		if (context.active) // this is first time of connection
		{
			SQLiteDatabase.loadLibs(CoreApplication.getInstance().currentActivity);	// Must be called before getWritableDatabase is called
			context.active = false;
		}
		
		// Schema version 1 is passed to the helper, and the current activity serves as the Android
		// context.
		DatabaseHelper dbHelper = new DatabaseHelper(CoreApplication.getInstance().currentActivity, conn.path, null, 1 );
		
		try 
		{
			conn.database = dbHelper.getWritableDatabase(conn.password);
		}
		catch(Exception ex)
		{
			retCode = this.toErrorCode(ex);
			conn.errorCode = retCode; 
			conn.error = ex;
		}
		
		if (retCode != 0)
		{
			this.recordError(conn);
		}
		
		return retCode;
	}
	

	/**
	 * Closes the handle and clears conn.database so the connection can be reopened. Unlike the
	 * other methods, a failure here is not passed to recordError; only conn.error is set.
	 */
	public int close(DbConnection conn)
	{
		int retCode =0;
		try
		{
			conn.database.close();
			conn.database = null;
		}
		catch (SQLiteException ex)
		{
			retCode = this.toErrorCode(ex);
			conn.error = ex;
		}
		
		return retCode;
	}
	
	/**
	 * Runs stmt.sql as a query and leaves stmt.cursor on its first row, ready for fetch. Variables
	 * are used only when the cursor has an sqlda with a non-zero allocatedCount.
	 */
	public int prepareAndExecute(DbConnection conn, StatementHandle stmt,
			Sql3Cursor cursor) 
	{
		int retcode = 0;
		boolean hasVariables = false;

		
		if ((cursor != null) && (cursor.sqlda != null) && (cursor.sqlda.allocatedCount != 0))
		{
			hasVariables = true;
		}

		Logger.getInstance().writeDevToLog("LibPrepareAndExecute(): >>>>> stmt name = %1$s", 
				stmt.name);
		
		Logger.getInstance().writeSupportToLog(true, " \n\tSTMT: = %1$s", stmt.sql);
		
		try {
			if (hasVariables)
			{
				// bindParams works on stmt.statement, so the statement must already be compiled by
				// prepare. A bind failure skips the query and goes on to recordError.
				retcode = bindParams(stmt, cursor.sqlda, conn, false);
			}

			if (retcode == 0 )
			{
				// The query takes the variables' values as its arguments, in sqlda order.
				stmt.cursor = conn.database.rawQuery(stmt.sql, hasVariables ? toBindArgs(cursor.sqlda, stmt) : null); 
				stmt.cursor.moveToFirst();
			}
		} 
		catch(Exception ex)
		{
			retcode = toErrorCode(ex);
			conn.errorCode = retcode;
			conn.error = ex;
		}

		if (retcode == 0)
		{
			// On success the handle is marked both prepared and opened, which lets closeStatement
			// close this cursor and resetStatement free it.
			stmt.prepared = true; 
			stmt.opened = true; 
		}
		else
		{
			this.recordError(conn);
		}

		Logger.getInstance().writeDevToLog("LibPrepareAndExecute(): <<<<< retcode = %d", retcode);

		return retcode;
	}


	@SuppressWarnings("nls")
	public int fetch(Sql3Cursor sql3Cursor, SqldaHandler systemDA)
	{
		int retcode = 0;
		StatementHandle stmt =  null;

		stmt = context.cursorRefs.get(sql3Cursor.cursorId);

		Logger.getInstance().writeDevToLog("LibFetch(): >>>>> ");

		if (stmt.cursor.getCount() == 0 || stmt.cursor.isAfterLast())
		{
			retcode = 101;
			return retcode;
		}

		retcode = readRow(systemDA, sql3Cursor);

		if (Logger.getInstance().getLogLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0 && retcode == 0)
		{
			Logger.getInstance().writeSupportToLog(true, "\tFETCH %1$s", sql3Cursor.cursorName);

			// Per-column values are logged only at SUPPORT level or above, and not at BASIC.
			if (Logger.getInstance().getLogLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0 && Logger.getInstance().getLogLevel() != Logger.LogLevel.BASIC)
			{

				for (int col_id = 0; col_id < systemDA.elementCount; ++col_id)
				{
					SqlDebugLogger.logResult(systemDA.vars.get(col_id));
				}
			}
		}

		Logger.getInstance().writeDevToLog("LibFetch():  <<<<< retcode = %1$s", retcode);

		return retcode;

	}


	/**
	 * Copies one cursor row into the sqlda variables and then advances the cursor. colctr walks
	 * the variables and columnIdx walks the cursor columns; both normally move together.
	 */
	private int readRow(SqldaHandler systemDA, Sql3Cursor sql3Cursor) {
		StatementHandle stmt =  null;
		int columnCount = 0;
		int retcode = 0;
		String temp = "";
		boolean isNull = false;

		int numLength = 0;


		stmt = context.cursorRefs.get(sql3Cursor.cursorId);
		columnCount = stmt.cursor.getColumnCount();

		int columnIdx, colctr;  
		// A failing column does not stop the loop. retcode takes that column's mapped code and
		// keeps it, so a later successful column does not reset it to Ok.
		retcode = SqlTypes.ErrorCode.Ok.getValue();
		
		for (columnIdx = 0, colctr=0; columnIdx < columnCount; colctr++)
		{
			try
			{
				// skip pair fields - not exist in the database, so the column index stays
				if (systemDA.vars.get(colctr).pairIndex == -2)
				{ 
					// continue runs only the colctr++ update, so columnIdx stays on the same
					// cursor column. For example, with variables [a, pair, b], a reads column 0,
					// the pair entry reads nothing and b reads column 1.
					continue; 
				}

				// numLength is taken from the blob length only for unbounded byte columns. For
				// bounded variables it is capped at the variable's size.
				if (systemDA.vars.get(colctr).unbounded)
				{
					if (systemDA.vars.get(colctr).type == SqlTypes.SqlType.SQL3TYPE_BYTES && !stmt.cursor.isNull(columnIdx))
					{
						numLength = stmt.cursor.getBlob(columnIdx).length;
					}

				}

				if (systemDA.vars.get(colctr).unbounded == false)
				{
					if (numLength > systemDA.vars.get(colctr).size)
						numLength = systemDA.vars.get(colctr).size;
				}


				// Unbounded variables accept only string and byte types. Any other type leaves
				// value unchanged, and because isNull stays false, the variable is still marked
				// not null below.
				if (systemDA.vars.get(colctr).unbounded)
				{
					switch(systemDA.vars.get(colctr).type)
					{
						case SQL3TYPE_STR: 
						case SQL3TYPE_WSTR: 
							if (!stmt.cursor.isNull(columnIdx))
							{
								systemDA.vars.get(colctr).value = stmt.cursor.getString(columnIdx);
								systemDA.vars.get(colctr).nullIndicator = 0;
							}
							else
							{
								isNull = true;
							}
							break;

						case SQL3TYPE_BYTES: 
							if (!stmt.cursor.isNull(columnIdx))
							{
								systemDA.vars.get(colctr).value = new byte[numLength];
								systemDA.vars.get(colctr).value = stmt.cursor.getBlob(columnIdx);
								systemDA.vars.get(colctr).nullIndicator = 0;
							}
							else
							{
								isNull = true;
							}
							break;

						default: 
							break;
					}
				}
				else
				{
					switch(systemDA.vars.get(colctr).type)
					{
						case SQL3TYPE_STR: 
							// wide numerics are read as double
							if (systemDA.vars.get(colctr).typeName.equals("SQL3TYPE_NUMERIC") && systemDA.vars.get(colctr).size >= 20)
							{
								if (!stmt.cursor.isNull(columnIdx))
								{
									systemDA.vars.get(colctr).value = stmt.cursor.getDouble(columnIdx);
								}
								else
								{
									isNull = true;
								}
							}
							else if (!stmt.cursor.isNull(columnIdx))
							{
								systemDA.vars.get(colctr).value = stmt.cursor.getString(columnIdx);
							}
							else
							{
								isNull = true;
							}
							break;

						case SQL3TYPE_BYTES: 
							if (!stmt.cursor.isNull(columnIdx))
							{							
								// A NUMERIC_STRING field stored as a blob is returned as text,
								// decoded with the platform default charset.
								if(systemDA.vars.get(colctr).kind.getFieldKind() == FieldKind.NUMERIC_STRING)
								{							
									byte[] value = stmt.cursor.getBlob(columnIdx);
									String s = new String(value);
									systemDA.vars.get(colctr).value = s;
								}
								else{
									
									systemDA.vars.get(colctr).value = new byte[numLength];
									systemDA.vars.get(colctr).value = stmt.cursor.getBlob(columnIdx);															
								}
							}
							else
							{
								isNull = true;
							}
							break;

						case SQL3TYPE_BOOL: 
						case SQL3TYPE_UI1: 
							if (!stmt.cursor.isNull(columnIdx))
							{
								// Booleans and one-byte unsigned values are both read as short.
								systemDA.vars.get(colctr).value = stmt.cursor.getShort(columnIdx);
							}
							else
							{
								isNull = true;
							}
							break;

						case SQL3TYPE_I2: 

							if (!stmt.cursor.isNull(columnIdx))
							{
								systemDA.vars.get(colctr).value = stmt.cursor.getShort(columnIdx);
							}
							else
							{
								isNull = true;
							}
							break;

						case SQL3TYPE_I4: 
						case SQL3TYPE_I8: 
						case SQL3TYPE_ROWID:       

							if (!stmt.cursor.isNull(columnIdx))
							{
								systemDA.vars.get(colctr).value = stmt.cursor.getLong(columnIdx);
							}
							else
							{
								isNull = true;
							}
							break;
						case SQL3TYPE_R4: 

							if (!stmt.cursor.isNull(columnIdx))
							{
								systemDA.vars.get(colctr).value = stmt.cursor.getFloat(columnIdx);
							}
							else
							{
								isNull = true;
							}
							break;

						case SQL3TYPE_R8: 

							if (!stmt.cursor.isNull(columnIdx))
							{
								systemDA.vars.get(colctr).value = stmt.cursor.getDouble(columnIdx);
							}
							else
							{
								isNull = true;
							}
							break;

						case SQL3TYPE_DBDATE:
						case SQL3TYPE_DBTIME:
						case SQL3TYPE_DBTIMESTAMP: 

							if (!stmt.cursor.isNull(columnIdx))
							{
								systemDA.vars.get(colctr).value = stmt.cursor.getString(columnIdx);
							}
							else
							{
								isNull = true;
							}
							break;

						case SQL3TYPE_WSTR: 
							if (!stmt.cursor.isNull(columnIdx))
							{
								systemDA.vars.get(colctr).value = stmt.cursor.getString(columnIdx);
							}
							else
							{
								isNull = true;
							}
							break;
							
						default: 

							// An unrecognised type gets 0 without the cursor being read, and the
							// column is then treated as not null.
							systemDA.vars.get(colctr).value = 0;
							break;
					}
				}

				if (isNull)
				{
					// A null column marks its variable null and also marks the pair variable it
					// points to, when pairIndex is not -1.
					systemDA.vars.get(colctr).nullIndicator = 1; // set Null indication

					if (systemDA.vars.get(colctr).pairIndex != -1)
					{
						systemDA.vars.get( systemDA.vars.get(colctr).pairIndex ).nullIndicator = 1;     	
					}

					//In case of Null field put default values 
					switch (systemDA.vars.get(colctr).type)
					{
						case SQL3TYPE_STR: 
						{
							systemDA.vars.get(colctr).value = "";
						}
						break;

						case SQL3TYPE_BYTES: 
						{
							systemDA.vars.get(colctr).value = 0;
						}
						break;

						case SQL3TYPE_BOOL:	
						{
							systemDA.vars.get(colctr).value = (short) 0;
						}
						break;
						
						case SQL3TYPE_I2: 
						case SQL3TYPE_I4: 
						case SQL3TYPE_I8: 
						case SQL3TYPE_UI1:
						{
							systemDA.vars.get(colctr).value = 0;
						}
						break;

						case SQL3TYPE_DBTIMESTAMP: 
						{
							// A null timestamp becomes a blank string exactly size characters
							// long. For example, size 19 gives nineteen spaces.
							char[] trim =  new char[  systemDA.vars.get(colctr).size ];

							for (int i = 0;  i <  systemDA.vars.get(colctr).size; i++)
							{
								trim[i] =' ';
							}
							
							systemDA.vars.get(colctr).value = new String(trim);
						}
						break;

						case SQL3TYPE_DBDATE: 
						{														
							systemDA.vars.get(colctr).value = "";
						}
						break;

						// A null time keeps whatever value the variable already held; only its
						// nullIndicator changes.
						case SQL3TYPE_DBTIME: 
						{
						}
						break;

						case SQL3TYPE_R4: 
						case SQL3TYPE_R8: 
						{
							systemDA.vars.get(colctr).value = 0;
						}
						break;

						case SQL3TYPE_WSTR: 
						{
							systemDA.vars.get(colctr).value = "";
						}
						break;

						default: break;

					}			

					// isNull is shared across the loop, so it must be cleared here or the next
					// column would be treated as null too.
					isNull = false;
				}
				else
				{
					systemDA.vars.get(colctr).nullIndicator = 0;

					// A non-null variable that owns a pair has its value turned into text, and the
					// pair gets the time part from it.
					if (systemDA.vars.get(colctr).pairIndex != -1)
					{
						Ref<String> refStr = new Ref<String>(temp);
						Object value = systemDA.vars.get(colctr).value;
						int tempLength = temp.length();
						// The variable's size is passed as the doubleType argument. toStringValue
						// leaves the text empty when that is 6 or 8, and then the substring calls
						// below throw, which the catch turns into an error code.
						int scale = systemDA.vars.get(colctr).size;
						toStringValue(value, refStr, tempLength, scale, null);
						temp = refStr.value;

						// the pair field gets the time part as HHmmss
						Object[] args = new Object[] { temp.substring(11,13) , temp.substring(14,16), temp.substring(17,19)};
						// Characters 11-12, 14-15 and 17-18 are taken, so a text shaped like
						// "YYYY-MM-DD HH:MM:SS" gives the six digits HHMMSS.
						String timeDigits = String.format("%1$s%2$s%3$s", args );
						systemDA.vars.get( systemDA.vars.get(colctr).pairIndex ).value = timeDigits;

						if (systemDA.vars.get(colctr).nullIndicator == 1)
						{
							systemDA.vars.get( systemDA.vars.get(colctr).pairIndex ).nullIndicator = 1;
						}	
						else
						{
							// The pair's nullIndicator is set to the pair's own size, not to 0,
							// when it holds a value.
							systemDA.vars.get( systemDA.vars.get(colctr).pairIndex ).nullIndicator = systemDA.vars.get( systemDA.vars.get(colctr).pairIndex ).size;
						}
					}
				}
			}
			catch (Exception ex)
			{
				retcode = toErrorCode(ex);
			}
			columnIdx++;
		}
		
		// Advancing here is what moves the next fetch to the next row, and what eventually makes
		// fetch see isAfterLast.
		stmt.cursor.moveToNext();
		
		return retcode;
	}


	/**
	 * Runs sql as a plain statement and discards any result.
	 */
	public int executeStatement(String sql, DbConnection conn) 
	{
		return executeStatement(sql, conn, false, new Ref<Object[]>(null));
	}

	
	/** 
	 * Executes a statement, or runs it as a query and reads the first row of the result
	 * 
	 * @param sql - the statement that should be invoked
	 * @param conn - the connection
	 * @param getData - whether the statement is run as a query
	 * @param returnValues - (return) the values of the first row
	 *
	 * @return the return code
	 */
	@SuppressWarnings("nls")
	public int executeStatement(String sql, DbConnection conn, boolean getData, Ref<Object[]> returnValues) 
	{
		int retcode= 0;
		Cursor cursor = null;
		// Starts as an empty array, so the caller never gets null, even after a failure.
		returnValues.value = new Object[] {};
		Logger.getInstance().writeDevToLog("libExecuteStatement(): >>>>> ");
		Logger.getInstance().writeSupportToLog(true, "STMT : %1$s", sql);

		if (!getData)
		{
			try
			{
				conn.database.execSQL(sql);	
			}
			catch (Exception ex)
			{
				retcode = toErrorCode(ex);
				conn.errorCode =retcode;
				conn.error = ex;
			}
		}
		else
		{
			try
			{
				// Only the first row is read. A query with columns but no rows returns an array of
				// that width filled with nulls.
				cursor = conn.database.rawQuery(sql, null);
				cursor.moveToFirst();
				
				int colCount = cursor.getColumnCount();
				
				if (colCount > 0)
				{
					returnValues.value = new Object[colCount];
					int rowCount = cursor.getCount();
					
					if (rowCount > 0)
					{
						for (int colIdx=0; colIdx < colCount; colIdx++)
						{
							// Values are read by their stored SQLite type, not by a declared type.
							// Types with no case here, such as NULL, leave that element null.
							SqlTypes.CursorType colType = SqlTypes.CursorType.fromValue(cursor.getType(colIdx));
							switch (colType)
							{
								case SQLITE_INTEGER:
									long intValue = cursor.getLong(colIdx);
									returnValues.value[colIdx] = intValue;
									break;
								case SQLITE_FLOAT:
									double doubleValue = cursor.getDouble(colIdx);
									returnValues.value[colIdx] = doubleValue;
									break;
								case SQLITE_TEXT:
									String s = cursor.getString(colIdx);
									returnValues.value[colIdx] = s;
									break;
								case SQLITE_BLOB:
									if (cursor.isNull(colIdx))
									{
										returnValues.value[colIdx] = null;										
									}
									else
									{
										int valueLength = cursor.getBlob(colIdx).length; 
										byte[] value = new byte[valueLength];
										returnValues.value[colIdx] = value;
										returnValues.value[colIdx] = cursor.getBlob(colIdx);
									}
									break;
								default:
									break;
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				retcode = toErrorCode(ex);
				conn.errorCode =retcode;
				conn.error = ex;
			}
			// The cursor is closed whether or not reading succeeded, because the query result is
			// not kept.
			if (cursor != null)
				cursor.close();
		}
		

		if (retcode != 0)  // statement failed
		{
			Logger.getInstance().writeDevToLog("LibExecuteImmed():sqCommand.ExecuteReader() FAILED");
			this.recordError(conn);
			return retcode;
		}

		Logger.getInstance().writeDevToLog("LibExecuteImmed(): <<<<<  retcode = %1$s", retcode);

		return retcode;
	}


	/**
	 * Compiles stmt.sql into stmt.statement for later binding and execution, after releasing
	 * whatever the handle held before.
	 */
	public int prepare(DbConnection conn, StatementHandle stmt, Sql3Cursor cursor)
	{
		int retcode = 0;

		Logger.getInstance().writeDevToLog("LibPrepare(): >>>>>");

		try
		{
			resetStatement(stmt);  // Free previous prepare

			stmt.statement = conn.database.compileStatement(stmt.sql);

		}
		catch (Exception ex)
		{
			retcode = toErrorCode(ex);
			conn.errorCode = retcode; 
			conn.error = ex;
		}

		if (retcode == 0)
		{
			stmt.prepared = true; 
		}
		else
		{
			recordError(conn);
		}

		Logger.getInstance().writeDevToLog("LibPrepare(): <<<<< retcode = %1$s", retcode);
		return retcode;
	}
	

	/**
	 * Binds the sqlda values to stmt.statement at positions 1, 2, and so on, in variable order.
	 * Returns 0 at once when there are no variables. When ignorLastParam is set, ROWID variables
	 * are left out.
	 */
	public int bindParams(StatementHandle stmt, SqldaHandler sqlda, DbConnection conn, boolean ignorLastParam)
	{
		
		// validation - if variables exist
		boolean hasVariables = false;

		if ((sqlda != null) && (sqlda.allocatedCount != 0))
			hasVariables = true;

		if (!hasVariables )
			return 0;

		Logger.getInstance().writeDevToLog("LibBindParams(): >>>>> stmt name = %1$s", 
				stmt.name );

		int bindPos = 1;

		// get the number of the "pair" fields in array - marked with "-2", and of the rowid fields that are skipped
		long pairFieldCount = 0 ;
		int rowidCount = 0;

		for (int i = 0; i < sqlda.allocatedCount; i++)
		{
			if (sqlda.vars.get(i).pairIndex == -2 ) 
				pairFieldCount++;
			if (sqlda.vars.get(i).type == SqlTypes.SqlType.SQL3TYPE_ROWID && ignorLastParam)
				rowidCount++;
		}

		
		// Pair entries and skipped rowids are left out of the count. For example, for variables
		// [a, pair, b, c, rowid] with ignorLastParam set, the count is 5 - 1 - 1 = 3. The loop
		// binds a, b and c to positions 1 to 3 and stops before reaching the rowid.
		long variablesCount = (long)sqlda.allocatedCount - pairFieldCount - rowidCount;
		
		// Setting the parameters in a loop
		int iteration = 0;
		ColumnBinding var = null;

		try
		{
			// Clearing first makes sure no value from an earlier execution stays bound to a
			// position that is not set this time.
			stmt.statement.clearBindings();

			for (int variablesCounter = 1; variablesCounter <= variablesCount; iteration++) 
			{
				var = sqlda.vars.get(iteration);

				if (var.pairIndex == -2) 
				{
					// A pair entry is skipped without advancing bindPos or the counter, so it
					// takes no position.
					continue;
				}
				else if (var.type == SqlTypes.SqlType.SQL3TYPE_ROWID && ignorLastParam)
				{
					// the rowid is not bound, but its position is still counted
				}
				else if (var.nullIndicator == 1)
				{
					// A nullIndicator of 1 binds SQL NULL, whatever the variable's affinity.
					stmt.statement.bindNull(bindPos);									
				}
				else    // Binding a value to the statement, according to type
				{
					// The affinity, not the variable type, decides the bind call. Text-affinity
					// values are bound through toString, which holds for dates, times and byte
					// values as well.
					switch (var.affinity)
					{
						case TYPE_AFFINITY_TEXT:    					//DateTime is inserted as text in SQLite
							if (var.type == SqlTypes.SqlType.SQL3TYPE_DBTIMESTAMP || var.type == SqlTypes.SqlType.SQL3TYPE_BYTES || var.type == SqlTypes.SqlType.SQL3TYPE_DBDATE  || var.type == SqlTypes.SqlType.SQL3TYPE_DBTIME)
							{
								stmt.statement.bindString(bindPos, var.value.toString() );
								break;
							}

							if (var.type == SqlTypes.SqlType.SQL3TYPE_WSTR)
							{
								stmt.statement.bindString(bindPos, var.value.toString());
								break;
							}

							if (var.type == SqlTypes.SqlType.SQL3TYPE_STR)   
							{
								// For STR variables the bound value is also kept in valueCopy.
								var.valueCopy = var.value;
								stmt.statement.bindString(bindPos, var.value.toString());

								break;
							}

							stmt.statement.bindString(bindPos, var.value.toString() );
							break;

						case TYPE_AFFINITY_NONE:   	 				
							stmt.statement.bindBlob(bindPos,  (byte[]) var.value);
							break;

						case TYPE_AFFINITY_REAL:  						
							// Real values go through their text form, so a value whose text does
							// not parse as a double throws here and becomes an error return.
							stmt.statement.bindDouble(bindPos, Double.parseDouble( var.value.toString() ));									
							break;

						case TYPE_AFFINITY_INTEGER:  
							if (var.type == SqlTypes.SqlType.SQL3TYPE_BOOL)
							{
								// A boolean is bound as 1 only when its text is exactly "1"; any
								// other value binds 0.
								if (var.value.toString().equals("1"))
								{
									stmt.statement.bindLong(bindPos, (long) 1); // 1 = TRUE, 0 = FALSE
									break;
								}
								
								stmt.statement.bindLong(bindPos, (long) 0);
								break;
							}
							
							stmt.statement.bindLong(bindPos,  Long.valueOf(var.value.toString()));	
							break;

						
						case TYPE_AFFINITY_NUMERIC:  
							// Numeric affinity expects value to already be a Long; any other type
							// makes the cast throw and fail the bind.
							stmt.statement.bindLong(bindPos,  (Long) var.value);
							break;

						default:
							break;
					}
				}

				bindPos++;
				variablesCounter++; 
			}
		}
		catch (Exception ex)
		{
			int retcode = toErrorCode(ex);
			conn.errorCode = retcode; 
			conn.error = ex;

			// On failure the bind error goes to conn but not to recordError; the callers do that
			// themselves.
			Logger.getInstance().writeDevToLog("LibBindParams(): Binding failed for Type Affinity %1$s", var.affinity);
			Logger.getInstance().writeDevToLog("LibBindParams(): <<<<<");
			return retcode;
		}

		Logger.getInstance().writeDevToLog("LibBindParams(): <<<<<");

		return 0;
	}
	
	/**
	 * Builds the string arguments for rawQuery: one entry for each variable that is not a pair
	 * entry, in order. Byte values are decoded with the platform default charset, and everything
	 * else uses toString.
	 */
	public String[] toBindArgs(SqldaHandler sqlda, StatementHandle stmt)
	{
		long pairFieldCount = 0;
		for(int i=0; i< sqlda.allocatedCount; i++)
		{
			if( sqlda.vars.get(i).pairIndex == -2 )
				pairFieldCount++;
		}
		
		// For example, allocatedCount 4 with one pair entry gives an array of 3.
		String[] vBindArgs = new String[(int)(sqlda.allocatedCount - pairFieldCount)];
		int idx = 0;
		
		
		for(int i=0; i< sqlda.allocatedCount; i++)
		{
			if(sqlda.vars.get(i).pairIndex != -2 )
			{
				if(sqlda.vars.get(i).affinity == SqlTypes.TypeAffinity.TYPE_AFFINITY_NONE){
					vBindArgs[idx++] = new String(((byte[]) sqlda.vars.get(i).value));
				}
				else
				{
					vBindArgs[idx++] = sqlda.vars.get(i).value.toString();
				}
			}
		}
		
		return vBindArgs;
	}


	/**
	 * Resets the statement - free the handle
	 */
	public int resetStatement(StatementHandle stmt)
	{
		int retcode = 0;

		if ( stmt.prepared == true)
		{        	
			if (stmt.cursor != null)
			{				
				stmt.cursor.close();
				stmt.cursor = null; 
			}

			if (stmt.statement != null)
			{   
				stmt.statement.clearBindings();
				stmt.statement.close();
				stmt.statement = null; 
			}

			stmt.prepared = false; 
			stmt.opened = false; }
		return retcode;
	}


	
	/**  
	 * LibExecuteWithParams - Takes the prepared statement, binds it with parameters and executes it  
	 *  
	 * @param sqlda - the sqlData array of the parameters 
	 * @param stmt - the prepared statement 
	 * @param conn - the connection to the DB server 
	 * @param pfExecute - a request (return) 
	 *  
	 * @return the return code 
	 */
	@SuppressWarnings("nls")
	public int executeWithParams(SqldaHandler sqlda, StatementHandle stmt, DbConnection conn, Ref<Integer> pfExecute, boolean compareToOra) 
	{
		int retcode = 0;
		pfExecute.value = 0;

		Logger.getInstance().writeDevToLog("LibExecuteWithParams(): >>>>> ");
		if (Logger.getInstance().getLogLevel().compareTo(Logger.LogLevel.SUPPORT) >= 0 )
		{
			Logger.getInstance().writeSupportToLog(true, "STMT: %1$s", stmt.sql);  
		}

		// compareToOra is passed as ignorLastParam, so when it is true the ROWID variables are not
		// bound.
		retcode = bindParams(stmt, sqlda, conn, compareToOra);
		if (retcode != 0) // If binding failed
		{
			// These messages are written only when the log level is exactly DEVELOPMENT.
			if (Logger.getInstance().getLogLevel().compareTo(Logger.LogLevel.DEVELOPMENT) == 0 )
			{
				Logger.getInstance().writeDevToLog("LibExecuteWithParams(): LibBindParam() FAILED");
			}

			this.recordError(conn);
			return retcode;  
		}

		try
		{
			stmt.statement.execute();
			pfExecute.value = 1; 
		}
		catch (Exception ex)
		{
			retcode = toErrorCode(ex);
			conn.errorCode = retcode; 
			conn.error = ex;
		}

		if (retcode == 0)
		{
			stmt.prepared  = true; 
			stmt.opened = true; 
		}
		else
		{
			this.recordError(conn);
		}

		if (Logger.getInstance().getLogLevel().compareTo(Logger.LogLevel.DEVELOPMENT) == 0 )
		{
			Logger.getInstance().writeDevToLog("LibExecuteWithParams(): <<<<<  retcode = %1$s",  retcode);
		}

		return retcode;
	}
	
	
	/**
	 * Runs stmt.sql as a query with the sqlda values given as strings through toBindArgs, without
	 * using bindParams or a compiled statement. stmt.cursor is left on the first row for fetch,
	 * and pfExecute becomes 1 once the query opens.
	 */
	public int queryWithParams(SqldaHandler sqlda, StatementHandle stmt, DbConnection conn, Ref<Integer> pfExecute, boolean compareToOra) 
	{
		int retcode = 0;
		pfExecute.value = 0;

		Logger.getInstance().writeDevToLog("LibExecuteWithParams(): >>>>> ");
		Logger.getInstance().writeSupportToLog(true, "STMT: %1$s", stmt.sql);

		String[] args = toBindArgs(sqlda, stmt);

		try
		{
			stmt.cursor  = conn.database.rawQuery(stmt.sql, args);
			stmt.cursor.moveToFirst();
			pfExecute.value = 1; 
		}
		catch (Exception ex)
		{
			retcode = toErrorCode(ex);
			conn.errorCode = retcode; 
			conn.error = ex;
		}

		if (retcode == 0)
		{
			stmt.prepared  = true; 
			stmt.opened = true; 
		}
		else
		{
			this.recordError(conn);
		}

		Logger.getInstance().writeDevToLog("LibExecuteWithParams(): <<<<<  retcode = %1$s",  retcode);

		return retcode;
	}


	/**
	 * LibLastInsertRowId - Gets the ROWID of the last row inserted into the database
	 * @param conn the connection
	 * @return the rowid
	 */
	
	public long lastInsertRowId(DbConnection conn)
	{
		long rowID =0;
		
		String query = "SELECT last_insert_rowid()"; //Works only if a valid insertion has been done on the database

		Ref<Integer> retRet = new Ref<Integer>(0);
		// A failed query returns null and the cast throws.
		rowID = (Long)queryForValue(conn, query, SqlTypes.SqlType.SQL3TYPE_ROWID, retRet);

		
				return rowID;

	}


	/**
	 * LibExecuteInsert  - Takes the insert statement, binds it with parameters and executes it  
	 *  
	 * @param sqlda - the sqlData array of the parameters 
	 * @param stmt - the prepared statement 
	 * @param conn - the connection to the DB server 
	 * @param inserted - (return) 1 if a row was inserted 
	 * @return - the return code 	 
	 */
	@SuppressWarnings("nls")
	public int executeInsert(SqldaHandler sqlda, StatementHandle stmt, DbConnection conn, Ref<Integer> inserted, boolean compareToOra) 
	{
		int retcode = 0;
		inserted.value = 0;

		Logger.getInstance().writeDevToLog("LibExecuteWithParams(): >>>>> ");
		Logger.getInstance().writeSupportToLog(true, "STMT: %1$s", stmt.sql);  

		retcode = bindParams(stmt, sqlda, conn, compareToOra);
		if (retcode != 0) // If binding failed
		{    				
			Logger.getInstance().writeDevToLog("LibExecuteWithParams(): LibBindParam() FAILED");

			this.recordError(conn);

			return retcode;  
		}

		try
		{
			// The new rowid is not kept; lastInsertRowId can query it afterwards.
			if (stmt.statement.executeInsert() > 0)
			{
				inserted.value = 1; 
			}
		}
		catch (Exception ex)
		{
			retcode = toErrorCode(ex);
			conn.errorCode = retcode; 
			conn.error = ex;
		}

		if (retcode != 0)
		{
			this.recordError(conn);
		}

		Logger.getInstance().writeDevToLog("LibExecuteWithParams(): <<<<<  retcode = %1$s",  retcode);

		return retcode;
	}


	/**
	 * checks the statement and closes cursor for this statement.
	 *
	 * @param conn the connection
	 * @param stmt the Prepared Statement that we want to close
	 */

	@SuppressWarnings("nls")
	public int closeStatement(DbConnection conn, StatementHandle stmt)
	{
		int retcode= 0;
		
		Logger.getInstance().writeDevToLog("libClose(): >>>>> stmt name = %1$s",  stmt.name);

		try
		{
			// statements opened by executeWithParams have no cursor to close
			if (stmt.opened && stmt.cursor != null)
			{
				stmt.cursor.close(); 
				stmt.cursor = null;
			}
			stmt.opened = false; 
		}
		catch (Exception ex)
		{
			retcode = toErrorCode(ex);
			conn.errorCode = retcode; 
			conn.error = ex;
		}

		Logger.getInstance().writeDevToLog("libClose(): <<<<< retcode = %1$s", retcode);

		return retcode; 
	}
			
	
	/**
	 * convert value to string 
	 */
	@SuppressWarnings("nls")
	public void toStringValue(Object value, Ref<String> returnString, int length, int doubleType, String doubleStr) 
	{
		returnString.value = "";
		
		if (doubleType != 6 && doubleType != 8) // if not double value - don't treat
		{
			returnString.value = (String) value;
		}
	}

	
	/**	 
	 * Stores the error code and the error message of the connection in the gateway
	 *  
	 * @param conn the connection that holds the error
	 */		
	@SuppressWarnings("nls")
	public void recordError(DbConnection conn)
	{
		String strerror = "";   
		
		// Both gateway fields get the same code. Callers reach this method only with a non-zero
		// code.
		context.lastErrorCode = conn.errorCode;
		context.errorCode = conn.errorCode;

		// The wrong-password case gets a fixed message, because the exception text from SQLCipher
		// does not say so.
		if (context.lastErrorCode == SqlTypes.ErrorCode.WrongUserPassword.getValue())
		{
			strerror = "Database cannot be opened. Invalid password";
		}
		else
		{
			strerror = conn.error.getMessage();
		}
		
		// An empty or null message keeps the gateway's previous errorMessage.
		if (!TextUtils.isEmpty(strerror))
			this.context.errorMessage = strerror;
		
		Logger.getInstance().writeDevToLog("\t\t Message String: %1$s", this.context.errorMessage);

	}
	
	/**
	 * Maps an exception to an SqlTypes.ErrorCode value. The specific SQLite exception types are
	 * tested before the message checks and the general SQLiteException case, since they are more
	 * specific. Everything that matches nothing else becomes Error.
	 */
	public int toErrorCode(Exception ex)
	{
		if (ex instanceof SQLiteDatabaseCorruptException)
		{
			return SqlTypes.ErrorCode.Corrupt.getValue();
		}
		else if (ex instanceof SQLiteAbortException)
		{
			return SqlTypes.ErrorCode.Abort.getValue();
		}
		else if(ex instanceof SQLiteConstraintException)
		{
			return SqlTypes.ErrorCode.Constraint.getValue();
		}
		else if(ex instanceof SQLiteDoneException)
		{
			return SqlTypes.ErrorCode.Done.getValue();
		}
		else if(ex instanceof SQLiteFullException)
		{
			return SqlTypes.ErrorCode.Full.getValue();
		}
		else if(ex instanceof SQLiteMisuseException)
		{
			return SqlTypes.ErrorCode.Misuse.getValue();
		}
		else if(ex instanceof SQLiteDiskIOException)
		{
			return SqlTypes.ErrorCode.IOErr.getValue();
		}
		else if(ex.getMessage().contains("file is encrypted"))
		{
			return SqlTypes.ErrorCode.WrongUserPassword.getValue();
		}
		else if(ex instanceof SQLiteException || ex.getMessage().contains("no such"))
		{
			return SqlTypes.ErrorCode.Error.getValue();
		}
		else
		{
			return SqlTypes.ErrorCode.Error.getValue();
		}
	}

	/**
	 * check if the given table exists in the DB
	 * 
	 * @param conn
	 * @param table the table name
	 * 
	 * @return return code
	 */
	@SuppressWarnings("nls")
	public int tableExists(DbConnection conn, String table)
	{
		int retcode = 0;

		Logger.getInstance().writeDevToLog("LibFilExist()>>>>> ");

		Ref<String> temp = new Ref<String>(null);
		// The table argument is first passed through the gateway's storeString, and the result is
		// what gets upper-cased and looked up.
		context.storeString(table, temp); String tableName = temp.value;
		Logger.getInstance().writeSupportToLog(true, "LibFilExist() : table - %1$s", tableName);

		tableName = tableName.toUpperCase();
		// Single quotes are doubled so the name stays inside the SQL string literal. For example,
		// O'X becomes 'O''X'. The text is also left in context.sqlText.
		context.sqlText = String.format("SELECT name FROM sqlite_master WHERE upper(name) = '%1$s'", tableName.replace("'", "''"));

		Logger.getInstance().writeSupportToLog(true, "LibFilExist(): \n\t%1$s", context.sqlText);

		Ref<Integer> refRetcode = new Ref<Integer>(0);
		// simpleQueryForString throws SQLiteDoneException when no row matches, which toErrorCode
		// maps to Done. An empty or null result with code 0 is turned into 101 below.
		String result = (String) queryForValue(conn, context.sqlText, SqlTypes.SqlType.SQL3TYPE_STR, refRetcode);
		retcode = refRetcode.value;
		
		if (retcode != 0)  // error
		{
			if (retcode == 101)
			{
				Logger.getInstance().writeDevToLog("LibFilExist(): file %S does not exist", table);
			}
		}
		else if (TextUtils.isEmpty(result)) // no record found
		{
			retcode = 101; 
		}

		if (Logger.getInstance().getLogLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0)
		{
			if (retcode == 0)
			{
				Logger.getInstance().writeDevToLog("LibFilExist(): <<<<< %1$s exists", table);
			}
			else
			{
				Logger.getInstance().writeDevToLog("LibFilExist(): <<<<< returnCode = %1$s", retcode);
			}
		}
		return retcode;
	}
		
	/**
	 * Queries for a value 
	 * 
	 * @param conn
	 * @param sqlStmt
	 * @param t the type of the value
	 * @param retcode (return) the return code
	 * @return the value, or null
	 */
	@SuppressWarnings("nls")
	public Object queryForValue(DbConnection conn, String sqlStmt, SqlTypes.SqlType t, Ref<Integer> retcode) 
	{
		Object val = null;
		retcode.value = 0;
		SQLiteStatement stmt = null;

		Logger.getInstance().writeDevToLog("LibFetchRow(): >>>>>");

		try
		{
			stmt = conn.database.compileStatement(sqlStmt);
			switch(t){
				case SQL3TYPE_ROWID:
					val = (Object) stmt.simpleQueryForLong();
					break;
					
				case SQL3TYPE_STR:
					val = (Object) stmt.simpleQueryForString();
					break;

				default:
					break;
			}
		}
		catch (Exception ex)
		{
			retcode.value = toErrorCode(ex);
			conn.errorCode = retcode.value; 
			conn.error = ex;
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}


		Logger.getInstance().writeDevToLog("LibFetchRow(): <<<<< %1$s", retcode.value);

		return val; 
	}
	
	/**
	 * returns a table type
	 * 
	 * @param conn
	 * @param table
	 * @param tableType (return) the table type
	 * 
	 * @return the return code
	 */
	@SuppressWarnings("nls")
	public int getTableType(DbConnection conn, String table, Ref<TableType> tableType)
	{
		int retcode = 0; 

		tableType.value = TableType.Table;
		String sqlText = "";

		Logger.getInstance().writeDevToLog("LibTableType() >>>>> table - %1$s", table);

		// For an empty table name the SQL text stays empty and is still passed to queryForValue.
		if (!TextUtils.isEmpty(table))
		{
			sqlText = String.format("SELECT type FROM sqlite_master WHERE upper(name) = '%1$s';", table.toUpperCase().replace("'", "''"));
		}

		Logger.getInstance().writeSupportToLog(true, "STMT: \t%1$s", sqlText);

		Ref<Integer> refRetcode = new Ref<Integer>(0);
		String type = (String) queryForValue(conn, sqlText, SqlTypes.SqlType.SQL3TYPE_STR, refRetcode);
		retcode = refRetcode.value;


		if (type != null)
		{
			if (type.equals("table"))
			{
				tableType.value = TableType.Table;
			}
			else if (type.equals("view"))
			{
				tableType.value = TableType.View;
			}
		}
		if (retcode == 101)  // file not found
		{
			Logger.getInstance().writeDevToLog("LibTableType(): table %1$s does not exist", table);
		}

		if (Logger.getInstance().getLogLevel().compareTo(Logger.LogLevel.DEVELOPMENT) >= 0)
		{
			if (retcode == 0)
			{
				Logger.getInstance().writeDevToLog("LibTableType(): <<<<< table type is %1$s", tableType.value);
			}
			else
			{
				Logger.getInstance().writeDevToLog("LibTableType(): <<<<< FAILED, retcode = %1$s", retcode);
			}
		}

		return retcode;
	}
	
	/**
	 * Drops a table, a view or an index, or executes the given primary key statement
	 *
	 * @param conn - the connection
	 * @param objName - the object name
	 * @param objType - the kind of the object
	 *
	 * @return the return code
	 */
	@SuppressWarnings("nls")
	public int drop(DbConnection conn, String objName, SqlTypes.DropType objType) 
	{ 
		context.sqlText = "";

		Logger.getInstance().writeDevToLog("LibDrop(): >>>>> drop  {0}", objName);

		int retcode = 0; 
		switch (objType)
		{
		case SQL3_DROP_TABLE:
			context.sqlText += String.format("DROP TABLE %1$s ", objName);

			break;

		case SQL3_DROP_VIEW:
			context.sqlText += String.format("DROP VIEW %1$s ", objName);
			break;

		case SQL3_DROP_INDEX: 
			context.sqlText += String.format("DROP INDEX %1$s ", objName);

			break;

		case SQL3_DROP_PRMKEY: 

			context.sqlText += String.format("%1$s ", objName);			

			break;

		default:  
			// An unknown type leaves the SQL text empty, and that empty text is still executed.
			Logger.getInstance().writeDevToLog("LibDrop(): unkown object_type");
			break;
		}

		retcode = this.executeStatement(context.sqlText, conn);

		Logger.getInstance().writeDevToLog("LibDrop(): <<<<< retcode - {0}", retcode);

		return retcode;
	}
	
	
	/**
	 * Starts a transaction on the connection. Returns 0 on success and -4 when SQLiteException is
	 * thrown. That failure is not recorded on conn or in the gateway, and other exception types
	 * propagate to the caller.
	 */
	public int beginTransaction(DbConnection conn)
	{
		int ret = -4;
		try
		{
			conn.database.beginTransaction();
			ret = 0;
		}
		catch(SQLiteException ex)
		{}
		
		return ret;
	}
	
}
