package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.DataviewCommand;
import com.torrazo.richclient.command.ExecuteCommand;
import com.torrazo.richclient.monitor.FlowMonitorQueue;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.results.ResultValue;
import com.torrazo.richclient.session.ServerSession;
import com.torrazo.richclient.cache2.FieldsTable;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.Logger;

import java.util.ArrayList;

public class DataViewToDataSourceTask extends DataViewSourceTask{
	private DataviewCommand viewDef;
	private StringBuilder xml = null; // xml message
	private ArrayList<Boolean> selectedFlags = null;
	/**
	 * indicates whether a record has been written to the message.
	 * if none has - it means that <code><b>NO</b></code> update is needed 
	 */
	private boolean xmlWritten; 
	private boolean recordFailed = false;
	public DataViewToDataSourceTask(DataviewCommand viewDef){
		super(viewDef);
		this.viewDef = viewDef;
		xmlWritten = false;
	}
	@Override
	public TreeNode execute(){
		TreeNode result = new LookupNode();
		if (getTask() == null)
			return super.execute(); // reports the missing task
		
		int postOperDest = viewDef.getDestDataSource();
		
		// Get the destination data source. If there is none - return failure
        if (ClientContext.getInstance().getDataSource( getTask().getContextId() , postOperDest ) != null) // if there is a dataSource to be written to, do it
        {
            // The destination data source must not be on the local database
            if (ClientContext.getInstance().getLocalManager().getDataSourceManager().getLocalDatabase().findDataSource( getTask().getContextId() , postOperDest ) != null)
            {
                Logger.getInstance().logError("DataViewToDataSource - The main data source and destination data source cannot be both be on the local database.");
                ClientContext.getInstance().reportError("DataViewToDataSource - The main data source and destination data source cannot be both be on the local database.");
                result = new LookupNode(ErrorCodes.DATAVIEW_TO_DATASOURCE_FAILED);
            }
            else {
                result = super.execute( );
                // Writing is tried only after the records were gathered successfully.
                if (result.isSuccess() &&
                        !writeToDataSource()) 
                	{
                    Logger.getInstance().logError("DataViewToDataSource - Failed to update destination data source.");
                    ClientContext.getInstance().reportError("DataViewToDataSource - Failed to update destination data source.");
                    result = new LookupNode(ErrorCodes.DATAVIEW_TO_DATASOURCE_FAILED);
               		 }
            	}
        	}
        else {
            Logger.getInstance().logError("DataViewToDataSource - Invalid data source.");
            ClientContext.getInstance().reportError("DataViewToDataSource - Invalid data source.");
            result = new LookupNode(ErrorCodes.DATAVIEW_TO_DATASOURCE_FAILED);
        }

        return result;
	}
	/**
	 * Marks the selected fields and starts the xml message
	 */
	@Override
	public void prepare(){
		 FieldsTable theRecord; // the fields of the data view

	        theRecord = ((DataView) getTask().getDataView()).getFieldsTable();

	        xml = new StringBuilder(); // xml message
	        // The flags line up with field indexes of the view's fields table.
	        selectedFlags = new ArrayList<Boolean>(); // false = non relevant field, true = relevant field
	        for (int i = 0 ; i < theRecord.getSize() ; i++)
	        {
	        	selectedFlags.add(i , Boolean.valueOf(getSelectedFields().contains( (Field)theRecord.getField( i))));
	        }

	        xml.append("<dataview>");

	}
	/**
	 * Closes the xml message, or drops it when no record was written
	 */
	@Override
	public void finish(){
		if (xmlWritten)
        {
           xml.append("</dataview>");

        }
        else {
            // A null xml makes writeToDataSource succeed with nothing sent.
            xml = null; // mark that an actual update is not needed
        }		
		
	}
	@Override
	public void onRecordWritten(Record theRecord){
		  FieldsTable theKey = ((DataView) getTask().getDataView()).getFieldsTable();
		// Mark all non relevant fields

        for (int i = 0 ; i < theKey.getSize() ; i++)
        {
            // Unselected fields are marked dirty before the record is written to xml.
            if (!selectedFlags.get(i).booleanValue()) 
                     theRecord.markDirtyField( i);
        }

        try {

        	theRecord.hexDecode( xml);
        	// Set only when hexDecode does not throw; a failing record fails the update.
        	xmlWritten = true;
        } catch (Exception e) {
            e.printStackTrace();
            recordFailed = true;
        }		
	}
	public boolean writeToDataSource()  
	{
	    boolean success = !recordFailed;

	    if (success && xml != null) 
	    {
	        // build a command and an argument to get the dataSource written back
	    	ExecuteCommand lookupCommand;

	        lookupCommand = CommandFactory.createExecuteCommand(getTask().getTaskId(), viewDef.getVariableNames(),viewDef.getDestDataSource(), viewDef.getDestinationColumns(), viewDef.getDestinationDataSourceName(), xml.toString(), null, null);

	        ResultValue lookupArg = new ResultValue();

	        // The flow monitor is disabled while the command is sent
	        boolean queueEnabled = FlowMonitorQueue.getInstance().getActive();
	        // The flow monitor is off during the dispatch and its earlier state is restored
	        // afterwards.
	        FlowMonitorQueue.getInstance().setActive(false);
	        getTask().getMgData().getCommandsQueue().enqueue( lookupCommand);
	        ServerSession.getInstance().dispatch(ClientBase.TaskCommandMode.ONLY_COMMANDS,ClientBase.ConnectionPhase.NORMAL, lookupArg);
	        FlowMonitorQueue.getInstance().setActive(queueEnabled);

	        // Success is a result value of exactly "1".
	        success = lookupArg.getValue().equals("1");
	    }
	    
	    return success;
	}

}
