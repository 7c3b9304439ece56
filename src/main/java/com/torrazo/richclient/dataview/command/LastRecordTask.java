package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.FieldCommand;
import com.torrazo.richclient.local.data.locate.positions.PositionNode;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;

/**
 * Reports a single record position: a position that was removed or is new goes to the remove list,
 * and any other position is refreshed with a fresh entry.
 */
public class LastRecordTask extends RecordPositionTask{

	public LastRecordTask(FieldCommand command){
		super(command);
		// The command's index is 1-based and the position node list is 0-based, so an index of 1
		// reads node 0.
		positionIndex = (int)command.getRecordPosition().getIndex() - 1; // init the records index
		recordPosition = command.getRecordPosition();
		
	}
	@Override
	protected boolean isSearching(){
		return true;
	}
	@Override
	public TreeNode execute(){
		PositionNode currRecordNode = (PositionNode) getLookupModule().getPositionNodes().get(positionIndex);
		// a removed or new position is added as is, any other one as a new entry
		if (currRecordNode.isRemoved() || currRecordNode.isNew())
			getViewState().getRecordsToRemove().add(recordPosition);		
		else
			getViewState().getRecordsToRefresh().add(createPositionEntry(recordPosition, currRecordNode));

		return new LookupNode();
	}
}
