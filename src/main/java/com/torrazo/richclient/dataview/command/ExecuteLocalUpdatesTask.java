/*
 * Writes the current record of the task's cache2 DataView to the task's first data source spec and
 * then commits it. writeRecord opens an OperationContext on that source. For an update, it scans
 * the rows to the one with the record's stored row id. It then copies the record's table-0 fields
 * into the row, runs insertRecord or updateRecord, and after an insert stores the new row id on
 * the record.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.cache2.FieldsTable;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.datacache.DataSourceSpec;
import com.torrazo.richclient.local.data.gateway.commands.RecordCursor;
import com.torrazo.richclient.local.data.operations.OperationContext;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.local.data.operations.table.TableOperations;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.value.model.ErrorCode;
import com.torrazo.unipaas.management.data.RecordMode;

/**
 * Writes the pending changes of the task's current record: a new record is inserted into the
 * task's main data source, a changed one is written over its row (the row id it was read with).
 */
public class ExecuteLocalUpdatesTask extends DataViewCommandBase {

	public ExecuteLocalUpdatesTask(ControlCommand command) {
		super(command);
	}

	@Override
	public TreeNode execute() {
		if (getTask() == null || !(getTask().getDataView() instanceof DataView))
			return new LookupNode();
		DataView records = (DataView) getTask().getDataView();
		Record record = records.getCurrRec();
		if (record == null)
			return new LookupNode();
		// written before the commit, which throws a new record away
		if (!getTask().getDataSourceSpecs().isEmpty()
				&& (record.getMode() == RecordMode.INSERT || record.getMode() == RecordMode.UPDATE)) {
			if (!writeRecord(record, getTask().getDataSourceSpecs().get(0)).isSuccess())
				return new LookupNode(ErrorCode.ERROR.name());
			saveRecord(record);
		}
		records.commitCurrRec(true, true);
		return new LookupNode();
	}

	/**
	 * The record's linked fields go into their columns (index_in_table) of a new row or of the
	 * row it was read from, whose other columns stay.
	 */
	private OperationResult writeRecord(Record record, DataSourceSpec main) {
		OperationContext row = new OperationContext(main.getDataSource(), main.getAccessMode());
		boolean insert = record.getMode() == RecordMode.INSERT;
		if (!insert) {
			RecordCursor rows = TableOperations.createCursorFetch(row, getLocalManager());
			OperationResult read;
			// The empty loop reads rows until one carries the record's row id or a read fails; the
			// last read result tells which happened.
			while ((read = rows.execute()).isSuccess() && row.getRuntimeCursor().rowId != record.getDbRowIdx())
				;
			// The row id is saved before the cursor is closed and put back afterwards, so the
			// update targets the matched row.
			long rowId = row.getRuntimeCursor().rowId;
			rows.close();
			// If the scan stopped on a failed read, no row matched; that result is returned and
			// nothing is written.
			if (!read.isSuccess())
				return read;
			row.getRuntimeCursor().rowId = rowId;
		}
		FieldsTable fields = record.getFields();
		for (int i = 0; i < fields.getSize(); i++) {
			Field field = (Field) fields.getFieldAt(i);
			// Virtual fields, fields of tables other than 0 and fields with a negative column
			// index are skipped. For example, a field at record position 2 with index_in_table 5
			// writes column 5.
			if (field.isVirtual() || field.getTableIndex() != 0 || field.getIndexInTable() < 0)
				continue;
			String value = record.getValue(i);
			row.getRuntimeCursor().getRecord().setValue(field.getIndexInTable(), value);
			// A null value sets the column's null flag and a non-null value clears it. Columns not
			// touched keep what the row already held.
			row.getRuntimeCursor().getRecord().setNull(field.getIndexInTable(), value == null);
		}
		OperationResult result = (insert ? TableOperations.insertRecord(row, getLocalManager())
				: TableOperations.updateRecord(row, getLocalManager())).execute();
		// The new row id is copied to the record, narrowed to int, only after a successful insert.
		if (insert && result.isSuccess())
			record.setDbRowIdx((int) row.getRuntimeCursor().rowId);
		return result;
	}
}
