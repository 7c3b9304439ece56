package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.command.SearchCommand;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.runtime.Task;

/**
 * Locate that first brings the task's mode in line with its context task, then locates and
 * refreshes the task.
 */
public class CurrentModeTask extends LocateTask{
	private boolean allowUpdate;

	/**
	 * Applies the mode of the task and locates the current row
	 */
	public CurrentModeTask(SearchCommand command){
        super(command);
        allowUpdate = command.isAllowUpdate();
        
    }
	@Override
	protected void isFirstChunkDone(){
		// don't do anything
	}
	@Override
	public TreeNode execute(){
    	TreeNode result = new OperationResult();
    	
		char newMode;
        Task contextTask = getTask().getContextTask();
        // The context task is updated before its allowsUpdate answer and its mode are read.
        contextTask.getDataUpdater().update(getTask(), getTask().getUpdateInfo());
        if (allowUpdate || contextTask.allowsUpdate(getTask()))
        {
            if (getTask().isModeInherited()) 
            {
            	boolean isTrigLocate;
            	newMode = contextTask.getMode();
            	            	
            	// Update the mode if it differs, property 475 is set and the new mode is valid
                if (newMode != getTask().getMode() && getTask().getProperty(475).getBooleanValue() && getTask().isValidMode(newMode)) {                
                    // Update the mode and disable the triggering of the locate
                	isTrigLocate = getTask().isLocateTriggerEnabled();
                    // Locate triggering is off during updateMode, and its earlier state is put
                    // back afterwards.
                    getTask().setLocateTriggerEnabled(false);
                    getTask().updateMode(newMode);
                    // Restore back triggering of locate
                    getTask().setLocateTriggerEnabled(isTrigLocate);
                }
            }
            else 
            {
                // Refreshes property 197 before the mode is read in the non-inherited case.
                Property.refreshById(getTask(), 197);
            
                // Get the current mode and check that it is OK.
                newMode = getTask().getMode();
                if (getTask().isValidMode(newMode))
                    getTask().setMode(newMode);
                else
                    // an invalid mode returns to 'modify' mode
                    getTask().setMode('M');
            
            }
            // Perform locate.
            result = super.execute();
           
		    getTask().refreshTask();
		    
        }
		// Without update permission, no locate or refresh runs and a fresh OperationResult is
		// returned.
		return result;
	}

}
