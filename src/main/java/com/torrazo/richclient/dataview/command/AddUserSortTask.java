/*
 * Appends the sort entry of a RunCommand to the data view's SortSpecList, which is kept under
 * getRenderer. When the view has no list yet, an empty one is created and stored first.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.RunCommand;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.sort.SortEntry;
import com.torrazo.richclient.sort.SortSpecList;

/**
 * Adds a sort segment the user asked for to the sort of the data view.
 */
public class AddUserSortTask extends DataViewCommandBase {
	private final SortEntry entry;

	public AddUserSortTask(RunCommand command) {
		super(command);
		entry = command.getSortEntry();
	}

	@Override
	public TreeNode execute() {
		if (entry != null) {
			SortSpecList sort = getDataView().getRenderer();
			// The new list is set on the view before the entry is added, so later commands find it
			// and append to it.
			if (sort == null) {
				sort = new SortSpecList();
				getDataView().setRenderer(sort);
			}
			sort.add(entry);
		}
		return new LookupNode();
	}
}
