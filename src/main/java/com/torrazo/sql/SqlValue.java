/*
 * A field as the gateway prepares it for binding, kept in public fields. fillSqlVar copies its
 * name, length, storage-derived types and null-indicator position into the ColumnBinding in var.
 */
package com.torrazo.sql;

import com.torrazo.richclient.datasource.Column;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.value.model.RangeContext;
import com.torrazo.util.storage.StorageAttribute;

/**
 * A field of a table as an SQLDA variable is made from it: the column and its table, its name,
 * storage and size, its value and where it is bound.
 */
public class SqlValue {
	public String name;
	public Column column;
	public DataSource table;
	public RangeContext context;
	public StorageAttribute storage;
	public boolean nullable;
	public int precision;
	public int scale;
	public int length;
	/** -1 the value may be NULL, -2 never NULL, otherwise the position of its indicator */
	public int nullIndicator;
	/** the bind position of the value */
	public int position;
	public Object value;
	/** the variable the value is bound through */
	public ColumnBinding var = new ColumnBinding();

	public SqlValue() {
	}

	/**
	 * True when the value is a blob: its column is one, or its variable is bound for a blob
	 * transfer.
	 */
	public boolean isBlob() {
		// Either source marks a blob. A null column or var makes that part false.
		return (column != null && column.isBlob()) || (var != null && var.isBlob);
	}
}
