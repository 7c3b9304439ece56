/*
 * Adds the locate range carried by a SubformCommand to the data view's lists, both as given and as
 * converted by toRange.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.SubformCommand;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.runtime.Task;

/**
 * Adds a range the user asked for to the ranges of the data view.
 */
public class AddUserRangeTask extends DataViewCommandBase {
	private final Task.LocateRange range;

	public AddUserRangeTask(SubformCommand command) {
		super(command);
		range = command.getLocateRange();
	}

	@Override
	public TreeNode execute() {
		// A command without a range changes nothing, and the same plain LookupNode is returned.
		if (range != null) {
			getDataView().getDcRowsList().add(range);
			// Both lists get an entry for the same range, so they grow together.
			getDataView().getDcValues().add(toRange(range));
		}
		return new LookupNode();
	}
}
