package com.torrazo.richclient.command2;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.argument.ExecutionArgs;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.commands.client.AddLocCommand;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.management.data.FieldDef;

/**
 * Adds a locate record for a LOCATE command. It translates a given LOCATE record to a format acceptable by the server
 */
public class AddLocateCommand extends AddRangeCommand {

	/**
	 * The method executes this command
	 * 
	 * @param args
	 *            - the execution parameters
	 */
	@Override
	public void execute(ExecutionArgs args) {

		// The task must already exist; a missing task stops here with a NullPointerException.
		Task t = MGDataManager.getInstance().getTaskById(this.getTaskId());
		// The range field number is 1-based, so field 3 maps to data view index 2.
		FieldDef baseField = t.getDataView().getField(getRange().getFld() - 1);

		Ref<Integer> binFldlength = new Ref<Integer>(0);

		// create new locate object
		AddLocCommand command = CommandFactory.createLocateCommand(this.getTaskId(), this.getRange());

		// set minimum value (if specified)
		if (!getRange().isNullMin()) {
			// Each bound is converted with the field's own type and size, so a bound is stored in
			// the same internal form as the field.
			command.getBounds().setMin(
					Record.convertToInternal(getRange().getMin(), baseField.getType(), 
							baseField.getSize(), true, baseField.getType(),
							binFldlength));
			// The length returned through binFldlength is read but not kept.
			binFldlength.value.intValue();
		}
		// set maximum value (if specified)
		if (!getRange().isNullMax()) {
			command.getBounds().setMax(
					Record.convertToInternal(getRange().getMax(), baseField.getType(), 
							baseField.getSize(), true, baseField.getType(),
							binFldlength));
			
			binFldlength.value.intValue();
		}
		// add the locate command to commands table
		t.getCommandsTable().add(command);

	}
}
