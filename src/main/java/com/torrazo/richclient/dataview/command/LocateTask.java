package com.torrazo.richclient.dataview.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.commands.client.LocateEventCommand;
import com.torrazo.richclient.data.locate.RowKey;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.util.enums.LocateMode;

/**
 * LocateTask fetches the records of the data view according to the locate mode.
 * In CURRENT_LOCATION mode it repositions on the current record.
 */
public class LocateTask extends FirstChunkCommand{
	
	 /**
	  * Set to AFTER_STARTING_RECORD only by locateCurrent, when the locator lands on the locate
	  * value.
	  */
	 private FetchKind position = FetchKind.ON_STARTING_RECORD;
	 /**
	  * True only while locateCurrent runs, which makes the loop go in the backward direction.
	  */
	 private boolean searching = false;
	 /** <code>locateMode</code> indicates which mode to do the locate on */
	 LocateMode locateMode; // USE_TASK_LOCATE, FIRST_RECORD or CURRENT_LOCATION
	 int startIndex;  // on which index to start the search
	 boolean skipCurrent; // indicates if the current record has already been looked at caller side
	/**
	 * Returns the locate mode; repositionAndLoad relies on this to choose the current-location
	 * path.
	 */
	public LocateMode initCache(){
		return locateMode;
	}
	public void setLocateMode(LocateMode mode){
		locateMode = mode;
	}
	public int getStartIndex(){
		return startIndex;
	}
	/**
	 * Overwrites startIndex, which isDone and repositionAndLoad both read later.
	 */
	public void continueFetch(int index){
		startIndex = index;
	}
	public boolean isSkipCurrent(){
		return skipCurrent;
	}
	/**
	 * Sets skipCurrent, which decides in execute whether the current position gets added.
	 */
	public void setFirstChunkDone(boolean b){
		 skipCurrent=b;
	}
	public LocateTask(LocateEventCommand command){
		super(command);
		recordIndex = command.getRecordIndex();
        setPendingRecord(false);
        locateMode = command.getLocateMode();
        startIndex = command.getStartIndex(); // index to start the search from
        setFirstChunkDone(command.isSkipCurrent()); // indicates if the current record has already been looked at caller side
	}
	@Override
	protected BinaryValue getLocateValue(){
		

        BinaryValue recValue = null; // expression value to be used for search

        switch (locateMode )
        {
            case USE_TASK_LOCATE:
            	recValue = super.getLocateValue();
                break;

            case FIRST_RECORD:
                // If this data view is during fetching we will search with locate value 
            	if (getViewState().isFetching()){
            		recValue = super.getLocateValue();
            	}
                else {
                	recValue = new BinaryValue(true);
                }
                break;

            case CURRENT_LOCATION:
                // Without a locate value the expression is 'true'
                if (locateValue == null){
                	recValue = new BinaryValue(true);
                }else{
                	// A copy is returned, so the search cannot alter the stored locate value.
                	recValue = locateValue.copy();
                }
                break;

            default:
            	recValue = new BinaryValue(true);
                break;
        }

        return recValue;
	}
	@Override
	protected FetchKind getPosition(){
		return position;
	}
	@Override
	protected boolean isSearching(){
		return searching;
	}
	/**
	 * While searching for the current record, the loop is done at the start index
	 * or at the limit of the records
	 * @param relativeIndex int - the number of processed records
	 * @return true if the loop is done
	 */
	@Override
	protected boolean isDone(int relativeIndex){
		if (locateMode == LocateMode.CURRENT_LOCATION && searching)
            return  relativeIndex == startIndex||  isAtLimit() ;
        
		return super.isDone( relativeIndex);
	}
	@Override
	public TreeNode execute(){
		
        // Positions the view asked for come first; the task's own current position is used only
        // when none were requested and the caller has not yet looked at it.
        if (getViewState().getRequestedPositions() != null) 
            getLookupModule().addPositions(getViewState().getRequestedPositions()); // add the demanded record positions
        else if (!isSkipCurrent())  // if the current record has not been considered yet, take its position
            getLookupModule().addPositions(getTask().getCurrentPosition());
        // get the relevant records from the lookup module 
        getLookupModule().fetchPositions();

        isFirstChunkDone();
        
        if (locateMode == LocateMode.CURRENT_LOCATION )
        {
        	// locate the current row
        	updateLocateRecord();
            // Without a locate value, current-location mode drops through to a plain fetch from
            // the first row.
            if (locateValue != null ) {
            	TreeNode result = repositionAndLoad();
                // If repositioning succeeded
                if (result.isSuccess()) {
                    getViewState().getRecordsToRefresh().clear();
                    getViewState().getRecordsToRemove().clear();

                    // Invalidate sort list
                    getViewState().setSortList(null);
                }
                
                return result;
            }
        }

        // Records and the cursor cache are emptied before the fetch, so no stale rows remain.
        getViewState().clearRecords();

        if (getLookupModule().getCursor() != null) 
        {
        	getLookupModule().getCursor().clearCache();
        	getLookupModule().getCursor().destroyRecords();
        }
        
        // Execute predefined fetch command
        TreeNode result = super.execute();

        if (result.isSuccess()) {
            // Position the data view to first row in the recordset.
            getRecordLoader().moveToIndex(0);
            
            getViewState().getRecordsToRefresh().clear();
            getViewState().getRecordsToRemove().clear();
            
            // Invalidate sort list
            getViewState().setSortList(null);
        }

        getTask().refreshTask();

        return result;
	}
	/**
	 * Leaves create mode before locating
	 */
	protected void isFirstChunkDone(){
        // Create mode becomes modify mode before locating; CurrentModeTask overrides this step.
        if (getTask().getMode() == 'C')
        {
        	getTask().setMode('M');
        }


	}
	/**
	 * Repositioning and loading data into <code>this</code> task according to the current<br>
	 * locate mode. In current location mode the current record is located first. 
	 */
	private TreeNode repositionAndLoad(){
		TreeNode result = new OperationResult();
		int locateIndex = 0;

        // clear the records
        getViewState().clearRecords();

        // While fetching, the locate value is dropped, so locateCurrent runs without one.
        if (getViewState().isFetching())
            locateValue = null;

        if (getLookupModule().getCursor() != null) {
        	getLookupModule().getCursor().clearCache();
        	getLookupModule().getCursor().destroyRecords();
        }

        // First pass is off while the search and fetch run; LocateLoopTask then returns
        // fetchRecord only when some record was processed.
        setFirstPass(false);

        if (initCache() == LocateMode.CURRENT_LOCATION)
            result = locateCurrent();

        // fetch the records
        if (result.isSuccess())
            result = super.execute();

        setFirstPass(true);

        // Position the current record
        locateIndex = findLocateIndex(); // if found the a record- this is it's index in the cache 
        
        // 0 means the record was not found in the cache.
        if (locateIndex != 0) 
        	getRecordLoader().moveToRecord(locateIndex);
        else if (((DataView)(getTask().getDataView())).getRecordCount() == 0) // if there are no records in the cache
        {
            // position in the first record
            setLocateMode(LocateMode.FIRST_RECORD);
            // Re-enters execute in FIRST_RECORD mode, which skips the current-location branch, so
            // the recursion goes only one level deep.
            result = execute(); // refresh the cache
        }
        else {
            // position at the start index, limited to the number of records
        	continueFetch(getStartIndex() > ((DataView)(getTask().getDataView())).getRecordCount() ?((DataView)( getTask().getDataView())).getRecordCount() : getStartIndex());
            getRecordLoader().moveToIndex(startIndex - 1);
        }

        getTask().refreshTask();

        return result;
	}
	/**
	 * Returns the index of the requested record in the chunk, or 0 if the record is not in the chunk.	
	 */
	private int findLocateIndex(){
        // The -1 argument is passed through to the locator unchanged.
        return getLocator().findInCache(locateValue, -1).getIndex();
	}
	/**
	 * Locates the current record, if exists.
	 */
	private TreeNode locateCurrent(){
		 TreeNode result = null;
		 searching = true;
	     result = super.execute();
	     // Repositioning is switched off after the backward search and before the forward fetch.
	     setRepositioning(false);
	     searching = false;

	     if (getLocator().isOnLocateValue(locateValue))
	    	 position = FetchKind.AFTER_STARTING_RECORD;
       
		return result;
	}
	/**
	 * Sets the current main record value into the locate record 
	 */
	private void updateLocateRecord(){
		// Ref lets fillLocateValue replace the locate value, and the result is written back into
		// locateValue.
		Ref<BinaryValue> record = new Ref<BinaryValue>(locateValue);
        getLocator().fillLocateValue(new RowKey(recordIndex), record);
        locateValue = record.value;
	}

}
