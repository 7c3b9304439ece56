/*
 * Renames a local table to the target definition's name and rebuilds its indexes from that
 * definition. apply connects to the target's database, checks that the source table is there,
 * drops its indexes, replaces any table already under the target name, renames, creates the
 * definition's indexes and clears both cached table infos. Every failing step throws a
 * RepositoryException naming the table, leaving the steps before it done.
 */
package com.torrazo.richclient.local.repository.dbh.sync.changes;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.local.data.gateway.LocalTable;
import com.torrazo.richclient.repository.sync.RepositoryException;
import com.torrazo.sql.DbConnection;
import com.torrazo.sql.SqlTypes;
import com.torrazo.sql.SqliteGateway;
import com.torrazo.util.Logger;

import net.sqlcipher.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves a local table to the definition the running repository has for it: the table that holds
 * the data (a converted copy, or the table under its earlier name) takes the name of the
 * definition, and its keys are made again from the definition.
 */
public class RepositoryChangeUpdate extends RepositoryChange {

	private final DataSource targetDataSource;

	/**
	 * @param sourceDataSource
	 *            the definition whose table holds the data now
	 * @param targetDataSource
	 *            the definition the table is moved to
	 */
	public RepositoryChangeUpdate(DataSource sourceDataSource, DataSource targetDataSource) {
		super(sourceDataSource);
		this.targetDataSource = targetDataSource;
	}

	public DataSource getTargetDataSource() {
		return targetDataSource;
	}

	@Override
	public void apply() throws RepositoryException {
		String targetName = targetDataSource.getName();
		String dataTable = dataSource.getName();

		SqliteGateway gateway = ClientContext.getInstance().getLocalManager().getGateway();
		// Both tables are reached through the target's database, so the source table has to be in
		// that same database.
		DbConnection conn = gateway.connect(LocalTable.databaseOf(targetDataSource));
		if (conn == null)
			throw new RepositoryException(targetName, gateway.errorMessage);

		Logger.getInstance().writeDevToLog("RepositoryChangeUpdate: %1$s -> %2$s", dataTable, targetName);
		// tableExists gives 0 when the table is there; any other result is taken as absent.
		if (gateway.executor.tableExists(conn, dataTable) != 0)
			throw new RepositoryException(targetName, "table " + dataTable + " does not exist");
		// Indexes go before the rename, so only those made from the target definition remain on
		// the table afterwards.
		dropIndexes(gateway, conn, dataTable);
		// Compared without case, as SQLite table names are case-insensitive; with the same name
		// only the indexes are rebuilt.
		if (!dataTable.equalsIgnoreCase(targetName)) {
			// A table already under the target name is dropped first, since the rename fails while
			// that name is taken.
			dropIfExists(gateway, conn, targetName);
			execute(gateway, conn, "ALTER TABLE " + SqliteGateway.quoteName(dataTable) + " RENAME TO "
					+ SqliteGateway.quoteName(targetName), targetName);
		}

		for (String sql : new LocalTable(targetDataSource, targetName).createIndexSql())
			execute(gateway, conn, sql, targetName);
		// Cached infos for both definitions are removed, as the source name no longer exists and
		// the target table has new indexes.
		gateway.tableInfos.remove(targetDataSource);
		gateway.tableInfos.remove(dataSource);
	}

	private static void dropIfExists(SqliteGateway gateway, DbConnection conn, String table) throws RepositoryException {
		// Drops only when tableExists gives 0 (present); a missing table is no error.
		if (gateway.executor.tableExists(conn, table) == 0
				&& gateway.executor.drop(conn, SqliteGateway.quoteName(table), SqlTypes.DropType.SQL3_DROP_TABLE) != 0)
			throw new RepositoryException(table, gateway.errorMessage);
	}

	/**
	 * Drops the keys of a table; the names are read from the database and given back to it.
	 */
	private static void dropIndexes(SqliteGateway gateway, DbConnection conn, String table) throws RepositoryException {
		List<String> names = new ArrayList<String>();
		Cursor cursor = null;
		try {
			// Indexes with sql NULL are the ones SQLite makes itself for PRIMARY KEY and UNIQUE
			// constraints, which cannot be dropped; names are compared upper-cased to match in any
			// case.
			cursor = conn.database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'index' AND upper(tbl_name) = upper(?) AND sql IS NOT NULL",
					new String[] { table });
			while (cursor.moveToNext())
				names.add(cursor.getString(0));
		} catch (RuntimeException e) {
			throw new RepositoryException(table, e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// Names are collected first and dropped after the cursor is closed, so no query is open
		// while the schema changes.
		for (String name : names)
			if (gateway.executor.drop(conn, SqliteGateway.quoteName(name), SqlTypes.DropType.SQL3_DROP_INDEX) != 0)
				throw new RepositoryException(table, gateway.errorMessage);
	}

	private static void execute(SqliteGateway gateway, DbConnection conn, String sql, String table) throws RepositoryException {
		if (gateway.executor.executeStatement(sql, conn) != 0)
			throw new RepositoryException(table, gateway.errorMessage);
	}
}
