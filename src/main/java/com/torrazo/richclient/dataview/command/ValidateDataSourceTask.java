package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.command.ExecOperCommand;
import com.torrazo.richclient.local.data.locate.TableSpec;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.unipaas.management.data.DataRecord;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.enums.OperationType;

/**
 * Verifies the main data source of the command against the current record
 *
 */
public class ValidateDataSourceTask extends LocalDataViewCommand{
	Field dataSource;
	
	public Field getDataSource(){
		return dataSource;
	}
	public ValidateDataSourceTask(ExecOperCommand command){
		super(command);
		dataSource = command.getDataviewSpec().getMainSource(); // get the main data source of this data view
	}
	@Override
	public TreeNode execute(){
		
		 // A virtual source succeeds at once, before the main-table check.
		 if (getDataSource().isVirtual()){
			 // ok - nothing to verify
			 return new LookupNode();
		 }
	    // Success only when WRITE finds no current record in the table, or when the operation is
	    // CREATE; every other case, including a source without a main table, returns
	    // INVALID_DATA_SOURCE.
	    if (dataSource.hasMainTable()) {
	        TableSpec currTableSpec = (TableSpec)getLookupModule().getTableSpecs().get(dataSource.getTableIndex());
	        DataRecord record = getRecordLoader().getCurrentRecord();
	        
	        // if the current operation is updating and the current record of the table doesn't exists
	        if (currTableSpec.getOperationInfo().getOperation() == OperationType.WRITE && currTableSpec.findRecord(record) == null ||
	            currTableSpec.getOperationInfo().getOperation() == OperationType.CREATE) {
	        	
	        	return new LookupNode();
	        }
	    }
		return new LookupNode(ErrorCodes.INVALID_DATA_SOURCE);
		
	}

}
