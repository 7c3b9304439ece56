/*
 * Sets the mode of a record given through setRecord from the task's mode letter. Nothing happens
 * until a record is set and a task exists.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.ModeCommand;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.unipaas.management.data.DataRecord;
import com.torrazo.unipaas.management.data.RecordMode;

/**
 * Brings the mode of a record in line with the task's mode: create mode inserts it, delete mode
 * deletes it, modify mode updates it.
 */
public class ModeTask extends DataViewCommandBase {
	private DataRecord record;

	public ModeTask(ModeCommand command) {
		super(command);
	}

	public DataRecord getRecord() {
		return record;
	}

	public void setRecord(DataRecord record) {
		this.record = record;
	}

	@Override
	public TreeNode execute() {
		if (record == null || getTask() == null)
			return new LookupNode();
		switch (getTask().getMode()) {
		case 'C':
			record.setMode(RecordMode.INSERT);
			break;
		case 'D':
			record.setMode(RecordMode.DELETE);
			break;
		case 'M':
			// A record already in insert mode keeps it under modify mode, so a new record is still
			// inserted; any other mode becomes update.
			if (record.getMode() != RecordMode.INSERT)
				record.setMode(RecordMode.UPDATE);
			break;
		// Any other task mode leaves the record's mode as it was.
		default:
			break;
		}
		return new LookupNode();
	}
}
