/*
 * Makes the record given through setRecord the cursor's current one by its id, flags the task for
 * recompute, and refreshes the fields of the task's cache2 DataView.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.commands.client.RecomputeUnitCommand;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.unipaas.management.data.DataRecord;

/**
 * Recomputes a unit of the task for one record: the record becomes current, the task is marked
 * for recompute and the fields are shown again.
 */
public class RecomputeUnitTask extends DataViewCommandBase {
	private final int unitId;
	private DataRecord record;

	public RecomputeUnitTask(RecomputeUnitCommand command) {
		super(command);
		unitId = command.getUnitId();
	}

	public int getUnitId() {
		return unitId;
	}

	public DataRecord getRecord() {
		return record;
	}

	public void setRecord(DataRecord record) {
		this.record = record;
	}

	@Override
	public TreeNode execute() {
		// Without a record or a task nothing happens. The unit id is kept from the command and can
		// be read through getUnitId.
		if (record == null || getTask() == null)
			return new LookupNode();
		getRecordLoader().moveToRecord(record.getId());
		getTask().setRecomputeNeeded(true);
		// Any other kind of task data view gets the recompute flag but no field refresh.
		if (getTask().getDataView() instanceof DataView)
			((DataView) getTask().getDataView()).refreshFields();
		return new LookupNode();
	}
}
