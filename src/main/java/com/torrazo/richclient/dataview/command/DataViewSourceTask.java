package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.command.ClickCommand;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.command.TaskLocation;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.cache2.FieldsTable;
import com.torrazo.unipaas.management.expression.ExpressionEvaluator;
import com.torrazo.util.DataTypes;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.Logger;
import com.torrazo.util.StringUtils2;

import java.util.ArrayList;

/**
 * Collects the task variables named by the command and passes the records<br>
 * of the data view to the listener methods
 */
public class DataViewSourceTask extends LocalDataViewCommand{
	DataviewCommand dataViewDef;
	/**
	 * Specifies the task which holds the fields
	 */
	
	private Task task;
	
	/**
	 * Points the base command at the task found by the command's expression, not at the caller's
	 * task.
	 */
	@Override
	protected Task getTask(){
		return task;		
	}

	private ArrayList<Field> selectedFields;

	public ArrayList<Field> getSelectedFields(){
		return selectedFields;
	}
	public DataViewSourceTask(DataviewCommand command){
		super(command);
		dataViewDef = command;
		Task currTask = MGDataManager.getInstance().getTaskById(command.getTaskId());
		try{
			// When evaluation throws, task remains null and execute reports an error.
			task = (Task)ExpressionEvaluator.evaluateTask(currTask, command.getTaskExpression());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public TreeNode execute(){
		LookupNode result = null;

		if (getTask() == null) {
			String msg = "DataViewToDataSource - task not found";
			Logger.getInstance().logError(msg);
			ClientContext.getInstance().reportError(msg);
			return new LookupNode(ErrorCodes.DATAVIEW_TO_DATASOURCE_FAILED);
		}

		result = (LookupNode)buildSelectedFields();

        if (result.isSuccess())
        {
        	 TaskLocation locator = new TaskLocation(){
        		@Override
        		public void onRecordWritten(Record theRecord)
        		{
        			DataViewSourceTask.this.onRecordWritten( theRecord);
        		}
        	};
        	
        	prepare();
            // The click command drives AssignRecordsTask, which calls back onRecordWritten for
            // each record.
            ClickCommand cacheRecCommand = CommandFactory.createClickCommand(getTask().getTaskId(), locator);

            result = getTask().getCommandsProcessor().execute( cacheRecCommand);
            // finish runs even when the click command fails.
            finish();
        }

        return result;

	}
	/**
	 * Extracts the list of the linked variables<br> 
	 *  
	 * Stops at the first name that is not a task variable or can't be mapped, and returns an error then.
	 */
	private TreeNode buildSelectedFields(){
		LookupNode result = new LookupNode();
		int nItemIndex;
        Field field;
        boolean allFound;       
        StringBuilder errorMsg = new StringBuilder() ;
        String varName;
        String varNames = "";

        selectedFields = new ArrayList<Field>();

        // Get the fields of the data view.
        FieldsTable theRecord = ((DataView) getTask().getDataView()).getFieldsTable();

        // separate the variable list (match_variables)
        varNames = dataViewDef.getVariableNames().trim();
        // Names are split on commas; a trailing backslash keeps a comma inside a name.
        ArrayList<String> names = splitNames(varNames);
        
        for (String sName : names) {
        	field = null;
            allFound = false;
            varName = sName;
            for (nItemIndex = 0; nItemIndex < theRecord.getSize(); nItemIndex++) {
                field = (Field) theRecord.getField(nItemIndex);

                // Names are compared by exact, case-sensitive match to the field's variable name.
                if (varName.equals(field.getVarName())) {
                    allFound = true;

                    // blob vector and .NET fields can't be mapped
                    if (field.getType() == DataTypes.FieldType.BLOB_VECTOR ||
                        field.getType() == DataTypes.FieldType.DOTNET)
                        allFound = false;
                    else
                        selectedFields.add(field);

                    break;

                }
            }
            if (!allFound) {
                // Prepare log
                errorMsg .append(varName);
                // Stops at the first unmapped name, so errorMsg holds one name at most.
                break;
            }
        }

        // Any missing or unmappable name fails the whole command.
        if (selectedFields.size() < names.size()) {
            String msg = String.format(
                "DataViewToDataSource - Illegal task variables specified : %s",
                errorMsg.toString());
            Logger.getInstance().logError(msg);
            ClientContext.getInstance().reportError(msg);
            result = new LookupNode(ErrorCodes.DATAVIEW_TO_DATASOURCE_FAILED);
        }

        
        return result;
		
	}
	/**
	 * Split the given <code>names</code> into list of strings based on delimiter ","<br>  
	 * A trailing backslash escapes the delimiter.
	 */
	private ArrayList<String> splitNames(String names){
		ArrayList<String> retAnswer=  new ArrayList<String>();
		String[] result = StringUtils2.splitOn( names, ",");
		
		int itemIndex = 0;		
		for (String s : result) {
			// if a previous item exists and ends with back slash then append
            // the currently processed item to it and continue to next item
			if ((retAnswer.size() > 0) &&
			        (retAnswer.get(itemIndex-1).endsWith("\\"))) 
			{
                
				
				StringBuilder last = new StringBuilder();
				last.append(retAnswer.get(itemIndex-1));
				// Replace the last character with a comma and append the item to it
				//
                retAnswer.set(itemIndex - 1 ,last.deleteCharAt(last.length()-1).append(",").append(s).toString());
            }
            else {
                retAnswer.add(s);
                itemIndex++;
            }
		}
		return retAnswer;
	}
	/**
	 * Called before the records are passed to the listener
	 */
	public void prepare(){
		
	}
	/**
	 * Called after the records were passed to the listener
	 */
	public void finish(){
		
	}
	/**
	 * Called for each record of the data view<br>
	 * This is a listener method
	 */
	public void onRecordWritten(Record theRecord){
		
	}
	
}
