/*
 * Pairs a data source reference with a RecordSetBuilder that is initialised for the given data
 * view. run builds the builder's query on first need and then opens the record set.
 */
package com.torrazo.richclient.dataview.datacache.locate;

import com.torrazo.richclient.argument.FieldReference;
import com.torrazo.richclient.data.locate.RecordSetBuilder;
import com.torrazo.richclient.datacache.DcDataView;
import com.torrazo.richclient.local.data.operations.OperationResult;

/**
 * Fetching the records of one data source of a data view: the source, and the record set builder
 * that reads them.
 */
public class LocateOperation {
	private final FieldReference reference;
	private final RecordSetBuilder builder;

	public LocateOperation(FieldReference reference, DcDataView dataView) {
		this.reference = reference;
		this.builder = new RecordSetBuilder();
		// With a null data view the builder is created but not initialised.
		if (dataView != null)
			builder.init(reference, dataView);
	}

	public FieldReference getReference() {
		return reference;
	}

	public RecordSetBuilder getBuilder() {
		return builder;
	}

	/**
	 * Open the record set of the source
	 */
	public OperationResult run() {
		// The query is built only when there is none and the builder has its inner builder. Every
		// call after that reuses the query and builds the record set again.
		if (builder.getQuery() == null && builder.getBuilder() != null)
			builder.initQuery();
		return builder.buildRecordSet();
	}
}
