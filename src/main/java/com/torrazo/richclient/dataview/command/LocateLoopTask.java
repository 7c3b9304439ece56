package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.local.data.locate.search.SearchManager;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.value.model.ErrorCode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.unipaas.management.data.DataRecord;

import java.util.ArrayList;

/// <summary>
/// Loop the chunk and try to locate the specified record in the specified order
/// </summary>
public abstract class LocateLoopTask extends LocalDataViewCommand{
	/**
	 * While false, execute loads the record only when at least one record passed processing.
	 */
	private boolean firstPass; // indicates if this is the first time the search is being done
	private boolean pendingRecord; // indicates if we have a pending record
	protected int recordIndex = 0;
	private ArrayList<Integer> selectedIndexes;
    protected BinaryValue locateValue;  // the locate expression
	protected SearchManager getSearchManager(){ return getLookupModule().getSearchManager();} 
	protected boolean isFirstPass(){
		return firstPass;
	}
	protected void setFirstPass(boolean firstPass){
		this.firstPass = firstPass;
	}

	public LocateLoopTask(Command command){
		super(command);
		setFirstPass(true);
		setSelectedIndexes(new ArrayList<Integer>());
	}
	protected  final boolean  isBeyondEnd(int index){
		// Done once the chunk size is reached or the locator hits its limit in the current
		// direction.
		return index>= getViewState().getChunkSize() || isAtLimit();		
	}
	
	protected boolean isPendingRecord(){
		return pendingRecord;
	}
	protected void setPendingRecord(boolean pendingRecord){
		this.pendingRecord = pendingRecord;
	}
	protected final void setSelectedIndexes(ArrayList<Integer> indexes ){
		selectedIndexes = indexes;	
	}
	protected boolean isDone(int numProcessed){
		return isBeyondEnd( numProcessed);
	}
	@Override
	public TreeNode execute(){
		
        int processed = 0; // # processed rows
        // The loaded counter is reset using the direction of this pass.
        getRecordLoader().resetLoaded(isSearching() ); // reset the current loaded rows counter

        // Locate the start record
        OperationResult result = locateStartRecord();
        

        // read all records in the chunk
        if (result.isSuccess())
        {
            // Get next record, process it
        	while(!isDone(processed))
            {
                // A record that does not fit comes back as null and is not counted, so the loop
                // ends only through isDone.
                DataRecord localCurrentRecord = nextRecord();

                if (localCurrentRecord != null)
                    // Execute the specific operation according to the command implementation
                    if (getSearchManager().processRecord(localCurrentRecord, true, false, false).isSuccess())
                        processed++;
            }
        }
        else {updateNoRecordState(result); 
        }
        
        // endFetch runs whether or not the start record was located.
        getLookupModule().endFetch();
                
        return (result.isSuccess() && (isFirstPass() || processed > 0)) ? fetchRecord()  : result;
	}
	/**
	 * Loads the record at the record index<br>
	 * @return  the result of the operation
	 */
	protected TreeNode fetchRecord(){
		TreeNode result = getRecordLoader().loadRecord(recordIndex);
		if (result.isSuccess()){
			finish();
		}
		return result;
	}
	/**
	 * Perform the following steps:<br>
	 * 1. Read a record<br>
	 * 2. Check if the record fits<br>
	 *  @return the record, or null if it doesn't fit
	 */
	protected DataRecord nextRecord(){
		DataRecord record = getRecordLoader().readRecord(isPendingRecord());
		// The pending flag affects only the first read after it is set.
		setPendingRecord(false);
		
		// check if the currently read record fits
        OperationResult checkResult = getLookupModule().getRecordChecker().check(record);

        // NO_RECORD from the check marks the end in the search direction.
        updateNoRecordState(checkResult);

        if (!checkResult.isSuccess())
        {
            // A rejected record is released before null is returned.
            getRecordLoader().releaseRecord(record);
            record = null;
        }
        return record;		
	}
	/**
	 * 
	 * @return the result of the operation
	 */
	private OperationResult locateStartRecord(){
        //Set the locate flags
        updateLocateFlags(getLocateValue());

        // Locate the starting point in the loop
        OperationResult startResult = getLookupModule().locateStart(isSearching(), getLocateValue());

        if (startResult.isSuccess())
        {
            // After the starting record, when positioned on the locate value, read this row first
            if (getPosition() == FetchKind.AFTER_STARTING_RECORD && getLocator().isOnLocateValue(this.locateValue))
            {
                DataRecord localCurrentRecord = getRecordLoader().getStartRecord();
                startResult = getLookupModule().locateRecord(localCurrentRecord);
            }
        }

        return startResult;
	}
	/**
	 * Sets the begin and end flags of the locator when the locate value is true
	 *  @param value - the expression value
	 */
	private void updateLocateFlags(BinaryValue value){
		// A 'true' expression sets EOF for a backward search and BOF for a forward one; any other
		// value leaves the flags as they are.
		if (value.isTrue())
        {
            if (isSearching())
            {
                getLocator().setEof(true);
                getLocator().setBof(false);
            }
            else
            {
                getLocator().setBof(true);
                getLocator().setEof(false);
            }
        }
	}
	/**
	 * Marks the end of the records in the search direction when no record was found<br>
	 * @param result
	 */
	private void updateNoRecordState(OperationResult result){
		
        if (result.getStatus() == ErrorCode.NO_RECORD &&
            !getLookupModule().getCursor().isRemapMode())
        {
            getLocator().markEnd(isSearching());
        }		
	}

	protected final boolean isAtLimit(){
		// The limit depends on direction: BOF when going backward, EOF when going forward.
		return isSearching() ? getLocator().isBof() : getLocator().isEof();
	}
	
	/**
	 * Returns <b>true</b> if the direction of the operation is backward.
	 */
	abstract protected boolean isSearching();
	/**
	 * Returns BinaryValue instance - the expression of the locate value - to be used
	 */
	abstract protected BinaryValue getLocateValue();
	/**
	 * Returns instance - indicates the location of the start record for the search
	 */
	abstract protected FetchKind getPosition();
	/**
	 * Perform the finishing operations of the task <b>LocateLoopTask</b>
	 */
	protected void finish(){
		
	}

	
}
