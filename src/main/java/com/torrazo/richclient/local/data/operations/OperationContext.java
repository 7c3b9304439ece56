/*
 * Groups the state of one operation into three nested objects that operations read and change
 * directly: CursorDefinition, SearchSpec and RuntimeCursor. TableOperations builds SQL from the
 * definition's data source and the search key, stores the open SQLite cursor and the current rowid
 * in the RuntimeCursor, and reads rows into its record. The record is created once here with one
 * field per column and reused for every row, so reading a row overwrites the previous one in
 * place.
 */
package com.torrazo.richclient.local.data.operations;

import com.torrazo.richclient.datasource.Column;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.datasource.Index;
import com.torrazo.richclient.engine.data.model.LocateFlag;
import com.torrazo.richclient.local.data.gateway.LocalTable;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.value.model.FieldValue;
import com.torrazo.richclient.value.model.Range;
import com.torrazo.richclient.value.model.RecordBuffer;
import com.torrazo.richclient.value.model.ValueGroup;
import com.torrazo.util.db.AccessMode;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.List;

/**
 * The state of one query or cursor on a table of the local data: what it reads (the cursor
 * definition), how it searches (key, start and end values, flags) and where it stands (the
 * open SQLite cursor, the current row and its record).
 */
public class OperationContext {

	/**
	 * The table a cursor reads, how it is opened and which fields a write changes.
	 */
	public static class CursorDefinition {
		public DataSource dataSource;
		public AccessMode accessMode;
		/**
		 * Indices of the fields changed since the last write; insertRecord, updateRecord and
		 * releaseCursor clear it.
		 */
		private final BitSet updatedFields = new BitSet();
		private BinaryValue useIndexContext = new BinaryValue(true);
		private BinaryValue openIndexContext = new BinaryValue(true);

		public CursorDefinition(DataSource dataSource, AccessMode accessMode) {
			this.dataSource = dataSource;
			this.accessMode = accessMode;
		}

		public BitSet getUpdatedFields() {
			return updatedFields;
		}

		public BinaryValue getUseIndexContext() {
			return useIndexContext;
		}

		public void setUseIndexContext(BinaryValue useIndexContext) {
			this.useIndexContext = useIndexContext;
		}

		public BinaryValue getOpenIndexContext() {
			return openIndexContext;
		}

		public void setOpenIndexContext(BinaryValue openIndexContext) {
			this.openIndexContext = openIndexContext;
		}

		public boolean usesIndexContext() {
			// A null context counts as not used, and so does one whose value is zero.
			return useIndexContext != null && !useIndexContext.isZero();
		}
	}

	/**
	 * How a cursor searches: the key that orders it, the start and end values and the flags.
	 */
	public static class SearchSpec {
		public Index index;
		private BinaryValue startKey = new BinaryValue(true);
		private BinaryValue endKey = new BinaryValue(true);
		/**
		 * An EnumSet of flags such as DIR_REVERSED, which sets the direction of reopen and locate
		 * queries.
		 */
		private final EnumSet<LocateFlag> flags = EnumSet.noneOf(LocateFlag.class);

		public BinaryValue getStartKey() {
			return startKey;
		}

		public void setStartKey(BinaryValue startKey) {
			this.startKey = startKey;
		}

		public BinaryValue getEndKey() {
			return endKey;
		}

		public void setEndKey(BinaryValue endKey) {
			this.endKey = endKey;
		}

		public void setFlag(LocateFlag flag, boolean on) {
			if (on)
				flags.add(flag);
			else
				flags.remove(flag);
		}

		public boolean hasFlag(LocateFlag flag) {
			return flags.contains(flag);
		}
	}

	/**
	 * Where a cursor stands: its SQLite cursor, the row id and the record of the current row, the
	 * values a locate looks for and the sort group.
	 */
	public static class RuntimeCursor {
		public android.database.Cursor cursor;
		/**
		 * -1 means there is no current row; close sets it back, and record operations that need a
		 * row refuse while it is negative.
		 */
		public long rowId = -1;
		/**
		 * Set by prepareCursor once the table is opened and cleared by releaseCursor; close leaves
		 * it alone.
		 */
		public boolean prepared;
		private final RecordBuffer record = new RecordBuffer();
		private List<Range> locateValues = new ArrayList<Range>();
		public ValueGroup sortGroup;

		public RecordBuffer getRecord() {
			return record;
		}

		public List<Range> getLocateValues() {
			return locateValues;
		}

		public void setLocateValues(List<Range> locateValues) {
			// Null becomes an empty list, so query code can iterate without a check.
			this.locateValues = locateValues != null ? locateValues : new ArrayList<Range>();
		}

		public boolean isOpen() {
			return cursor != null && !cursor.isClosed();
		}

		public void close() {
			// The record and the prepared flag survive close, so the values read last stay in the
			// record until the next read.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
			cursor = null;
			rowId = -1;
		}
	}

	private final CursorDefinition cursorDefinition;
	private final SearchSpec search = new SearchSpec();
	private final RuntimeCursor runtimeCursor = new RuntimeCursor();
	/**
	 * Starts as the data source name; setTableName changes which table getTable builds and leaves
	 * the definition unchanged.
	 */
	private String tableName;

	public OperationContext(DataSource dataSource, AccessMode accessMode) {
		cursorDefinition = new CursorDefinition(dataSource, accessMode);
		tableName = dataSource.getName();
		// Example: a column whose default is 5 starts with value 5, not null; one with no default,
		// or marked default-null, starts null, though its default value is still stored.
		for (Column column : dataSource.columns) {
			FieldValue value = new FieldValue();
			value.setValue(column.getDefaultValue());
			value.setNull(column.getDefaultValue() == null || column.isDefaultNull());
			runtimeCursor.getRecord().add(value);
		}
	}

	public CursorDefinition getCursorDefinition() {
		return cursorDefinition;
	}

	public SearchSpec getSearch() {
		return search;
	}

	public RuntimeCursor getRuntimeCursor() {
		return runtimeCursor;
	}

	/**
	 * The result of the query: the runtime cursor, whose record holds the current row.
	 */
	public RuntimeCursor getResult() {
		return runtimeCursor;
	}

	public DataSource getDataSource() {
		return cursorDefinition.dataSource;
	}

	public AccessMode getAccessMode() {
		return cursorDefinition.accessMode;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Reads and writes another table with the same definition.
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public LocalTable getTable() {
		// Builds a new LocalTable on every call, so a table name set later is used by the next
		// operation.
		return new LocalTable(cursorDefinition.dataSource, tableName);
	}
}
