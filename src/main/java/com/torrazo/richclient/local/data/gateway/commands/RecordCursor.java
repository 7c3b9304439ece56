/*
 * Steps forward through a context's rows, one execute at a time, and keeps the SQLite cursor in
 * the context's RuntimeCursor so other operations see the same position. The started flag belongs
 * to this object alone and chooses between moveToFirst and moveToNext.
 */
package com.torrazo.richclient.local.data.gateway.commands;

import com.torrazo.richclient.local.data.gateway.LocalTable;
import com.torrazo.richclient.local.data.operations.OperationContext;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.local.data.operations.table.TableOperations;
import com.torrazo.richclient.value.model.ErrorCode;
import com.torrazo.sql.DbConnection;
import com.torrazo.sql.SqliteGateway;

/**
 * Reads the rows of a context's table one by one: each execute moves to the next row and loads
 * it into the context's record; NO_RECORD after the last row. The cursor is opened on the first
 * execute when the context has none yet.
 */
public class RecordCursor implements TableOperations.Operation {

	private final OperationContext context;
	private final SqliteGateway gateway;
	private boolean started;

	public RecordCursor(OperationContext context, SqliteGateway gateway) {
		this.context = context;
		this.gateway = gateway;
	}

	public OperationContext getContext() {
		return context;
	}

	@Override
	public OperationResult execute() {
		OperationContext.RuntimeCursor runtime = context.getRuntimeCursor();
		try {
			if (!runtime.isOpen()) {
				LocalTable table = context.getTable();
				DbConnection conn = gateway.connect(LocalTable.databaseOf(context.getDataSource()));
				if (conn == null)
					return new OperationResult(ErrorCode.ERROR, gateway.errorMessage);
				// The cursor opened here follows the search key in its forward order and ignores
				// locate values; a cursor that another operation already opened is used as it
				// stands.
				runtime.cursor = conn.database.rawQuery(table.selectSql(null,
						LocalTable.orderBy(context.getSearch().index, false)), null);
				started = false;
			}
			boolean moved = started ? runtime.cursor.moveToNext() : runtime.cursor.moveToFirst();
			started = true;
			if (!moved) {
				// rowId -1 marks that there is no current row, so an update or delete that follows
				// through recordOperation gets NO_RECORD.
				runtime.rowId = -1;
				return new OperationResult(ErrorCode.NO_RECORD);
			}
			runtime.rowId = context.getTable().readRecord(runtime.cursor, runtime.getRecord());
			return new OperationResult();
		} catch (RuntimeException e) {
			return TableOperations.failure(e);
		}
	}

	public void close() {
		context.getRuntimeCursor().close();
		// Resetting started makes the next execute reopen the cursor and begin at the first row.
		started = false;
	}
}
