/*
 * Builds the cursor's helper objects, LocateOperation and DataModel, and binds each to the owner
 * data view. setOwner must come first; objects created before it get a null owner.
 */
package com.torrazo.richclient.dataview.datacache.locate;

import com.torrazo.richclient.argument.FieldReference;
import com.torrazo.richclient.data.locate.DataModel;
import com.torrazo.richclient.datacache.DcDataView;
import com.torrazo.richclient.runtime.Task;

/**
 * Creates the objects a data view fetches its rows with: the runtime model of a task and the
 * operation that fetches one data source.
 */
public class RowStore {
	private DcDataView owner;

	public RowStore() {
	}

	public DcDataView getOwner() {
		return owner;
	}

	public void setOwner(DcDataView owner) {
		this.owner = owner;
	}

	/**
	 * @return the operation that fetches the records of the given source
	 */
	public LocateOperation createBuilder(FieldReference reference) {
		// A new operation on each call; nothing is cached here.
		return new LocateOperation(reference, owner);
	}

	/**
	 * @return the runtime model of the task's data view
	 */
	public DataModel createModel(Task task) {
		return new DataModel(task, owner);
	}
}
