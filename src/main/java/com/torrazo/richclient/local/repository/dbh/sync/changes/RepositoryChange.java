/*
 * Base of the local database changes: each holds the definition it works on, fixed at
 * construction, and carries out its change in apply, which may throw any exception.
 */
package com.torrazo.richclient.local.repository.dbh.sync.changes;

import com.torrazo.richclient.datasource.DataSource;

/**
 * A change between the repository the local tables were made with and the one the client runs
 * with, kept until the synchronizer commits the changes; apply carries it out on the local
 * database.
 */
public abstract class RepositoryChange {

	protected final DataSource dataSource;

	protected RepositoryChange(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public abstract void apply() throws Exception;
}
