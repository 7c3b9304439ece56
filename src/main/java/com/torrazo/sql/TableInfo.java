/*
 * Pairs a table's data source with a physical flag; the flag stays writable after construction,
 * while the data source is fixed.
 */
package com.torrazo.sql;

import com.torrazo.richclient.datasource.DataSource;

/**
 * What the gateway knows of a table: whether it is a physical table (with a row id) or a view.
 */
public class TableInfo {
	public final DataSource dataSource;
	public boolean isPhysical;

	public TableInfo(DataSource dataSource, boolean isPhysical) {
		this.dataSource = dataSource;
		this.isPhysical = isPhysical;
	}
}
