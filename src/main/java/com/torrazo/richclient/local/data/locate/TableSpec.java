/*
 * Keeps, for each table a local view uses, its definition, the operation type and a map from
 * record id to the view's DataRecord. Records match only by getId, so adding a second record with
 * the same id replaces the first, and findRecord returns the one added last.
 */
package com.torrazo.richclient.local.data.locate;

import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.unipaas.management.data.DataRecord;
import com.torrazo.util.enums.OperationType;

import java.util.HashMap;
import java.util.Map;

/**
 * A table that a local view reads or writes: its definition, what the view does with it and the
 * records of the view that have a row in it, by record id.
 */
public class TableSpec {

	/**
	 * What the view does with the table.
	 */
	public static class OperationInfo {
		/**
		 * Mutable so the operation can change after the spec is made; the spec keeps the same
		 * OperationInfo object throughout.
		 */
		private OperationType operation;

		public OperationInfo(OperationType operation) {
			this.operation = operation;
		}

		public OperationType getOperation() {
			return operation;
		}

		public void setOperation(OperationType operation) {
			this.operation = operation;
		}
	}

	private final DataSource dataSource;
	private final OperationInfo operationInfo;
	/**
	 * Keyed by DataRecord.getId(); removing an id that is not present changes nothing.
	 */
	private final Map<Integer, DataRecord> records = new HashMap<Integer, DataRecord>();

	public TableSpec(DataSource dataSource, OperationType operation) {
		this.dataSource = dataSource;
		this.operationInfo = new OperationInfo(operation);
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public OperationInfo getOperationInfo() {
		return operationInfo;
	}

	public void addRecord(DataRecord record) {
		records.put(record.getId(), record);
	}

	public void removeRecord(DataRecord record) {
		records.remove(record.getId());
	}

	/**
	 * The table's record for the given view record, or null when the table has no row for it.
	 */
	public DataRecord findRecord(DataRecord record) {
		if (record == null)
			return null;
		return records.get(record.getId());
	}
}
