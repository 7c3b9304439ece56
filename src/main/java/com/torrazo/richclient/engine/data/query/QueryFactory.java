package com.torrazo.richclient.engine.data.query;

import com.torrazo.richclient.data.locate.RecordSetBuilder;
import com.torrazo.richclient.local.data.operations.OperationContext;

/**
 * Creates the query (operation context) a record set builder opens on its data source.
 */
public interface QueryFactory {

	/**
	 * @return a new query for the builder's data source
	 */
	OperationContext create(RecordSetBuilder builder);
}
