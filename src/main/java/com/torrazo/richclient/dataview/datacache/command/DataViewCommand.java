/*
 * Base of the commands run on a cursor data view. Subclasses implement execute, and callers go
 * through getResultNode to always get a node. Row-reading commands call bindRow once per column to
 * copy a cursor row into the reused result buffer. fetchRecords then writes that buffer into a
 * record through updateRecord and clears the record's mode with saveRecord.
 */
package com.torrazo.richclient.dataview.datacache.command;

import android.database.Cursor;

import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.datacache.DcDataView;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.value.model.FieldValue;
import com.torrazo.richclient.value.model.RecordBuffer;
import com.torrazo.unipaas.management.data.IRecord;
import com.torrazo.unipaas.management.data.RecordMode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A command run on a cursor data view. It runs through execute; its result node tells the caller
 * whether it succeeded. Commands that read rows keep the values of the row last read in their
 * result set.
 */
public abstract class DataViewCommand {
	/**
	 * Null until setDataView; getEnvironment returns the same object.
	 */
	private DcDataView dataView;
	/**
	 * One buffer for the command's whole life, so each bindRow overwrites the previous row's
	 * values in place.
	 */
	private final RecordBuffer resultSet = new RecordBuffer();

	/**
	 * maps the columns of the result set to the fields of the data view records
	 */
	protected List<Integer> columnIndexes = new ArrayList<Integer>();

	public DcDataView getDataView() {
		return dataView;
	}

	public void setDataView(DcDataView dataView) {
		this.dataView = dataView;
	}

	/**
	 * @return the data view the command runs in: its task and its gateway to the local data
	 */
	public DcDataView getEnvironment() {
		return dataView;
	}

	/**
	 * Run the command
	 * 
	 * @return the result of the command
	 */
	public abstract TreeNode execute();

	/**
	 * Run the command and get its result; a command without a result succeeded
	 */
	public TreeNode getResultNode() {
		// A null from execute is replaced by an empty LookupNode, so callers never see null.
		TreeNode result = execute();
		return result != null ? result : new LookupNode();
	}

	/**
	 * @return the values of the row last read
	 */
	public RecordBuffer getResultSet() {
		return resultSet;
	}

	/**
	 * Read column colIdx of the cursor's row into the result set
	 */
	public void bindRow(Cursor cursor, int colIdx) {
		// Grows the buffer with empty values up to colIdx; for example, size 1 and colIdx 3 adds
		// three values.
		RecordBuffer values = getResultSet();
		while (values.size() <= colIdx)
			values.add(new FieldValue());
		FieldValue value = values.getField(colIdx);
		// SQL NULL is stored as null with the null flag set, and the typed read below is skipped.
		if (cursor.isNull(colIdx)) {
			value.setValue(null);
			value.setNull(true);
			return;
		}
		// Android cursor types map to byte[], Long, Double or String; any other type is read as a
		// string.
		switch (cursor.getType(colIdx)) {
		case Cursor.FIELD_TYPE_BLOB:
			value.setValue(cursor.getBlob(colIdx));
			break;
		case Cursor.FIELD_TYPE_INTEGER:
			value.setValue(cursor.getLong(colIdx));
			break;
		case Cursor.FIELD_TYPE_FLOAT:
			value.setValue(cursor.getDouble(colIdx));
			break;
		default:
			value.setValue(cursor.getString(colIdx));
			break;
		}
		// Needed because the reused value may still carry the null flag from an earlier row.
		value.setNull(false);
	}

	/**
	 * Write the values of the result set into the fields of the record
	 */
	protected void updateRecord(IRecord record) {
		// Records that are not Record instances are left as they are.
		if (!(record instanceof Record))
			return;
		Record target = (Record) record;
		List<FieldValue> values = getResultSet().getValues();
		for (int i = 0; i < values.size(); i++) {
			// Columns past the end of columnIndexes fall back to the field with the same index;
			// with an empty list, column i writes field i.
			int fieldIdx = i < columnIndexes.size() ? columnIndexes.get(i).intValue() : i;
			FieldValue value = values.get(i);
			Object raw = value.isNull() ? null : value.getValue();
			// Blobs are decoded as ISO-8859-1, one character per byte, so every byte value maps to
			// a character. Other values use toString.
			String text = raw == null ? null : raw instanceof byte[]
					? new String((byte[]) raw, StandardCharsets.ISO_8859_1) : raw.toString();
			target.setFieldValueChecked(fieldIdx, text, false);
		}
	}

	/**
	 * The record's values are now those stored: its mode is cleared
	 */
	public OperationResult saveRecord(IRecord record) {
		// A record marked for deletion keeps its DELETE mode; a null record is skipped; success is
		// returned either way.
		if (record != null && record.getMode() != RecordMode.DELETE)
			record.setMode(RecordMode.NONE);
		return new OperationResult();
	}

	/**
	 * Fill the record with the row last read
	 */
	public OperationResult fetchRecords(IRecord record) {
		// The values go in before the mode is cleared, so the record then reads as matching the
		// stored row.
		updateRecord(record);
		return saveRecord(record);
	}
}
