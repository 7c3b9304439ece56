package com.torrazo.richclient.dataview.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.command.ControlCommand;
import com.torrazo.richclient.datacache.DataSourceSpec;
import com.torrazo.richclient.local.data.locate.positions.DanglingPositions;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.local.data.operations.table.TableOperations;
import com.torrazo.richclient.monitor.TreeNode;

public class ApplyDataViewTask extends LocalDataViewCommand{
	
	public ApplyDataViewTask(ControlCommand command){
		super(command);
	}
	
	@Override
	public TreeNode execute(){
		
		// Assign dangling list
        getViewState().getDanglingManager().assign(new DanglingPositions());

        // Update data from the task
        getViewState().updateFromTask(getTask());

        return executeDataSources();
		
	}
	/**
	 * Execute all the enabled data sources of the task.
	 * 
	 * @return the operation result
	 */
	private OperationResult executeDataSources(){
		
		
		OperationResult status = new OperationResult();

		DataSourceSpec spec;
		String targetDatasourceNname;
		
		for (DataSourceSpec dsSpec : getTask().getDataSourceSpecs()){
			spec = dsSpec;
	        // Apply only enabled data sources
	        if (!spec.isEnabled())
	            continue;

	        // Get the data source name from the task, or else from the definition
	        
	        int index = spec.getNameIndex();
	        // A positive name index takes the name from the task; 0 or below uses the definition's
	        // name.
	        if(index>0){
	        	Ref<String> recvalue = new Ref<String>(null);
	        	getTask().getDataSourceName(index,recvalue);
	        	targetDatasourceNname = recvalue.value;
	        }else{	        			
	        	targetDatasourceNname = spec.getDefinition().getName();
	        }

	        status = TableOperations.createOperation(
	        							targetDatasourceNname,
	        							spec.getDefinition(), 
	        							spec.getColumns(), 
	        							ClientContext.getInstance().getLocalManager()).execute(); 

	        // Stop on error
	        if (!status.isSuccess())
	            break;
		}
		// Returns the result of the last data source tried; with no enabled sources it is a fresh
		// OperationResult.
		return status;
	}
	

}
