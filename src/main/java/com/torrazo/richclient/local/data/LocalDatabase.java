/*
 * Looks up repository data sources, by sequence or by name, and answers only with those whose
 * table exists in the local database the source names. Each lookup copies the current client's DBH
 * loader tables and tests them in that order, so the first local match wins.
 */
package com.torrazo.richclient.local.data;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.local.data.gateway.LocalTable;
import com.torrazo.sql.DbConnection;
import com.torrazo.sql.SqliteGateway;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sources of the repository whose tables are in the local databases.
 */
public class LocalDatabase {

	private final SqliteGateway gateway;

	public LocalDatabase(SqliteGateway gateway) {
		this.gateway = gateway;
	}

	/**
	 * The repository's data source with this sequence when its table exists locally, else null.
	 * The context names the runtime context that asks; the repository is shared by all.
	 */
	public DataSource findDataSource(String contextId, int sequence) {
		for (DataSource source : repositoryTables())
			if (source.getId().getSequence() == sequence && isLocal(source))
				return source;
		return null;
	}

	/**
	 * The repository's data source with this name when its table exists locally, else null.
	 */
	public DataSource findDataSource(String contextId, String name) {
		if (name == null)
			return null;
		for (DataSource source : repositoryTables())
			if (name.equalsIgnoreCase(source.getName()) && isLocal(source))
				return source;
		return null;
	}

	public boolean isLocal(DataSource source) {
		// A missing database returns false before any connect, so a lookup never opens a
		// connection for a database the gateway lacks; tableExists reports an existing table as 0.
		if (!gateway.hasDatabase(LocalTable.databaseOf(source)))
			return false;
		DbConnection conn = gateway.connect(LocalTable.databaseOf(source));
		return conn != null && gateway.executor.tableExists(conn, source.getName()) == 0;
	}

	private static List<DataSource> repositoryTables() {
		// A fresh list on each call, taken from the client context current at that moment.
		return new ArrayList<DataSource>(ClientContext.current().getDataCache().getDbhLoader().tables.values());
	}
}
