/*
 * Adds the locate range carried by an AddLocCommand to the data view, both as given and as
 * converted by toRange.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.commands.client.AddLocCommand;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.runtime.Task;

/**
 * Adds a locate condition the user asked for to the data view.
 */
public class AddUserLocateTask extends DataViewCommandBase {
	private final Task.LocateRange locate;

	public AddUserLocateTask(AddLocCommand command) {
		super(command);
		locate = command.getLocateRange();
	}

	@Override
	public TreeNode execute() {
		// A command without a locate range changes nothing, and the same plain LookupNode is
		// returned.
		if (locate != null) {
			getDataView().getDcRows().add(locate);
			// Both lists get an entry for the same range, so they grow together.
			getDataView().getDcRecords().add(toRange(locate));
		}
		return new LookupNode();
	}
}
