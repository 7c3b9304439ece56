package com.torrazo.richclient.command2;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.argument.ExecutionArgs;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.SubformCommand;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.management.data.FieldDef;
import com.torrazo.xml.XmlTokenizer;

/**
 * Adds a locate record for a RANGE command. It translates a given RANGE record to a format acceptable by the server
 * 
 */
public class AddRangeCommand extends ClientCommand {

	/**
	 * Range information
	 */
	private Task.LocateRange range;

	/**
	 * Getter of the field - returns range
	 * 
	 * @return the range information
	 */
	public Task.LocateRange getRange() {
		// This stays null until a fieldindex attribute has been processed.
		return range;
	}

	/**
	 * Setter of the range field
	 * 
	 * @param range
	 */
	private void setRange(Task.LocateRange range) {
		this.range = range;
	}

	/**
	 * Checks if the command blocking or non-blocking
	 * 
	 * @return - true if the command is blocking
	 */
	@Override
	public boolean isBlocking() {
		Task t = MGDataManager.getInstance().getTaskById(this.getTaskId());
		// The command blocks only while its task is opened.
		return t.isOpened();
	}

	/**
	 * The method executes this command
	 * 
	 * @param args
	 *            - the execution parameters
	 */
	@Override
	public void execute(ExecutionArgs args) {
		Task t = MGDataManager.getInstance().getTaskById(this.getTaskId());
		// The field number from fieldindex is 1-based; the data view index is one less.
		FieldDef baseField = t.getDataView().getField(getRange().getFld() - 1);

		Ref<Integer> binFldlength = new Ref<Integer>(0);

		// create new range object
		SubformCommand command = CommandFactory.createRangeCommand(this.getTaskId(), this.getRange());

		// set minimum value (if specified)
		if (!getRange().isNullMin()) {			
			// A bound flagged null is never set, so the created command keeps whatever default
			// bound it had.
			command.getBounds().setMin(
					Record.convertToInternal(getRange().getMin(), baseField.getType(), 
							baseField.getSize(), true, baseField.getType(), 
							binFldlength));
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

		// add the range command to commands table
		t.getCommandsTable().add(command);
	}

	/**
	 * The method processes given attributes and their values of the command specification from the server
	 * 
	 * @param attrName
	 *            - name of the attribute
	 * @param attrVal
	 *            - value
	 */
	@Override
	public void setAttribute(String attrName, String attrVal) {
		// getting ADDRANGE command parameters
		if (attrName.equals("fieldindex")) {
			// field number should be stored once only
			if (this.getRange() == null) {
				// we can't process range until field number is known -
				// therefore allocating an object
				Task.LocateRange range = new Task.LocateRange();
				// A new range starts with both ends null and unbounded until a min, max, null_min
				// or null_max attribute narrows it.
				range.setNullMin(true);
				range.setNullMax(true);
				range.setMinUnbounded(true);
				range.setMaxUnbounded(true);
				this.setRange(range);
				// A repeated fieldindex is ignored, so the first field number wins.
				getRange().setFld(XmlTokenizer.parseIntValue(attrVal));
			}
		} else if (attrName.equals("min")) {
			// Every min, max, null_min or null_max attribute needs fieldindex to come first, since
			// the range object is created only there.
			getRange().setMin(attrVal);
			// reset min null/unbound flag because the min value was provided
			getRange().setNullMin(false);
			// A supplied value clears both the null and unbounded flags, while null_min clears
			// only unbounded, so the last attribute for an end decides it.
			getRange().setMinUnbounded(false);
		} else if (attrName.equals("null_min")) {
			// set min null flag
			getRange().setNullMin(true);
			// reset unbounded flag
			getRange().setMinUnbounded(false);
		} else if (attrName.equals("null_max")) {
			// set max null flag
			getRange().setNullMax(true);
			// reset unbounded flag
			getRange().setMaxUnbounded(false);
		} else if (attrName.equals("max")) {
			getRange().setMax(attrVal);
			// reset max null/unbound flag because the max value was provided
			getRange().setMaxUnbounded(false);
			getRange().setNullMax(false);

		} else
			super.setAttribute(attrName, attrVal);
	}
}
