/*
 * Holds the SQLite gateway it is given and one LocalDatabase built on that same gateway, so both
 * getters reach the same local databases.
 */
package com.torrazo.richclient.local.data;

import com.torrazo.sql.SqliteGateway;

/**
 * The local data as the data sources see it: the gateway to the local databases and the data
 * sources whose tables are there.
 */
public class LocalDataManager {

	private final SqliteGateway gateway;
	private final LocalDatabase localDatabase;

	public LocalDataManager(SqliteGateway gateway) {
		this.gateway = gateway;
		this.localDatabase = new LocalDatabase(gateway);
	}

	public SqliteGateway getGateway() {
		return gateway;
	}

	public LocalDatabase getLocalDatabase() {
		return localDatabase;
	}
}
