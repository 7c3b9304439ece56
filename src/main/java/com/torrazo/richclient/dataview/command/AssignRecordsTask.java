/*
 * Walks the task's data view from its start and hands each record that passes the search manager's
 * processing to the listener. The refresh flag and current record are saved first, the cursor is
 * marked ready only between locateStart and endFetch, and afterwards the saved record and flag are
 * put back.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.command.ClickCommand;
import com.torrazo.richclient.command.TaskLocation;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.unipaas.management.data.DataRecord;

/**
 * Passes every fitting record of the data view to the listener
 *
 */
public class AssignRecordsTask extends StartingRecordCommand{
	/**
	 * Taken from the command's recordListener; the constructor casts to ClickCommand, so any other
	 * Command type throws ClassCastException.
	 */
	public TaskLocation listener;

	public AssignRecordsTask(Command command){
		super(command);
		listener = ((ClickCommand)command).recordListener;
		
	}
	@Override
	public TreeNode execute(){
		boolean blRemembered;
        // Stays Integer.MIN_VALUE unless a current record was saved.
        int currentIndex = Integer.MIN_VALUE;
        DataRecord localCurrentRecord = null;
        OperationResult result;

        blRemembered = ((DataView)(getTask().getDataView())).isRefreshEnabled();
        
        getRecordLoader().resetLoaded(isSearching());
        // Captured right after the reset, before the scan moves the loader.
        localCurrentRecord = getRecordLoader().getCurrentRecord();
            
        
        getLookupModule().getCursor().setRecordsetReady(true);
        
        // Trigger the search
        result = getLookupModule().locateStart(isSearching(), new BinaryValue(true));
        // When the start cannot be located, the loop is skipped, but the cleanup below still runs
        // and this failed result is returned.
        if (result.isSuccess()){
	        while (true) {
	            // Get the next fitting record, null means no more records
	        	DataRecord record = nextRecord();
	            if (record == null)
	                break;
	
	            // Execute the specific operation according to the command implementation
	            if ( getSearchManager().processRecord(record, true, false, false).isSuccess())
	            {
	            	listener.onRecordWritten( (Record)(record));
	                getRecordLoader().releaseRecord(record);
	            }
	        }
        }
        
        // Clean up & terminate
        getLookupModule().endFetch();
        getLookupModule().getCursor().setRecordsetReady(false);
        
        if (localCurrentRecord != null)
        {
        	currentIndex = localCurrentRecord != null ?  localCurrentRecord.getId() : Integer.MIN_VALUE;
            // Moving back by the saved record's id restores the position held before the scan.
            getRecordLoader().moveToRecord(currentIndex);            	
            ((DataView)(getTask().getDataView())).refreshCurrentRecord();
        }
        // Restore the remembered flag
        ((DataView)(getTask().getDataView())).setRefreshEnabled(blRemembered);
		return result;
	}

}
