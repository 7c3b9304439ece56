/*
 * Builds OperationContext objects, optionally on another table name, and resolves the local
 * manager that operations use.
 */
package com.torrazo.richclient.local.data.operations;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.sources.SourceManager;
import com.torrazo.util.db.AccessMode;

/**
 * Makes the contexts of operations on the local data for one local manager (the client's when
 * none is given).
 */
public class OperationFactory {

	private final SourceManager localManager;

	public OperationFactory(SourceManager localManager) {
		this.localManager = localManager;
	}

	public SourceManager getLocalManager() {
		// The fallback is looked up on every call, so a factory made with null follows the client
		// instance's current local manager.
		return localManager != null ? localManager : ClientContext.getInstance().getLocalManager();
	}

	public OperationContext createContext(DataSource dataSource, AccessMode accessMode) {
		return new OperationContext(dataSource, accessMode);
	}

	public OperationContext createContext(DataSource dataSource, String tableName, AccessMode accessMode) {
		OperationContext context = new OperationContext(dataSource, accessMode);
		// A blank or null name is later replaced by the data source name when getTable builds the
		// LocalTable.
		context.setTableName(tableName);
		return context;
	}
}
