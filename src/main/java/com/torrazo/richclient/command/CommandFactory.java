/*
 * Builds the client's command objects. Each static method creates one command, copies its
 * arguments into the command's setters or constructor, and returns it. Several command classes in
 * this package have package-private constructors, so code outside the package gets them only
 * through these methods. Some methods also translate their inputs: they parse refresh, count or
 * sort values out of an ArgumentList with PackedDecimal and fall back to fixed defaults when
 * parsing throws, or they shift a row index by one. The later overloads and the renamed methods
 * delegate to the earlier factories, so a change to a base factory carries into them.
 */
package com.torrazo.richclient.command;

import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.command2.AbortCommand;
import com.torrazo.richclient.command2.OpenUrlCommand;
import com.torrazo.richclient.commands.client.AddLocCommand;
import com.torrazo.richclient.commands.client.DVtoDS;
import com.torrazo.richclient.commands.client.LocateEventCommand;
import com.torrazo.richclient.data.dataview.DataViewCommandType;
import com.torrazo.richclient.datacache.commands.UpdateKind;
import com.torrazo.richclient.datasource.Column;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.monitor.ClassIntKey;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.sort.SortEntry;
import com.torrazo.unipaas.management.data.FieldDef;
import com.torrazo.unipaas.management.data.PackedDecimal;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.enums.Alignment;
import com.torrazo.util.enums.LocateMode;
import com.torrazo.util.enums.RefreshMode;
import com.torrazo.util.storage.StorageAttribute;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Class creating commands.
 */
public class CommandFactory
{
	public static NoopCommand createNoopCommand()
	{
		return new NoopCommand();
	}

	/**
	 * Whatever URL is given, the result is an AbortCommand built from it; no other command type is
	 * chosen here.
	 */
	public static Command createCommand(String url)
	{
	  return new AbortCommand(url);
	}
	
	public static Command createFieldInputCommand(String taskId, ArgumentList newValue, Field fieldToRefresh, boolean fillTaskForm,
		      String localPath, String encryptedLine, int minimalResponseMillisec, String userTaskId)
		{
	    // The URL handed to OpenUrlCommand is empty and the last constructor value is the fixed
	    // string "0"; the other arguments are forwarded in their given order.
	    OpenUrlCommand cmd = new OpenUrlCommand("", taskId, newValue, fieldToRefresh, fillTaskForm, localPath, encryptedLine,
          minimalResponseMillisec, userTaskId, "0");
	    return cmd;
		}
	
	public static EventCommand createEventCommand(String taskId, int event)
	{
		// The event number goes through the constructor because EventCommand keeps its setter
		// private; the task is then set by name.
		EventCommand eventCommand = new EventCommand(event);
		eventCommand.setTaskName(taskId);

		return eventCommand;
	}

	public static SelectCommand createSelectCommand(String taskId, SelectCommand.Option option)
	{
		// The Action and Mode overloads further down convert their argument with toOption and end
		// here, so this is the one place that fills a SelectCommand.
		SelectCommand cmd = new SelectCommand();
		cmd.setTaskName(taskId);
		cmd.setOption(option);
		return cmd;
	}

	public static RecordCommand createRecordCommand(String taskId, ClassIntKey onValues, int onValuesException)
	{
		RecordCommand cmd = new RecordCommand();
		cmd.setTaskId(taskId);
		cmd.setOnValues(onValues);
		cmd.setOnValuesException(onValuesException);
		return cmd;
	}

	public static ClickCommand createClickCommand(String taskId, TaskLocation locateFields)
	{
		ClickCommand cmd = new ClickCommand();
		cmd.setTaskId(taskId);
		cmd.setLocateFields(locateFields);

		return cmd;
	}

	public static ControlCommand createControlCommand(String taskId, DataViewCommandType dname)
	{
		ControlCommand cmd = new ControlCommand();
		cmd.setCommandType(dname);
		cmd.setTaskId(taskId);
		return cmd;
	}

	public static SubformCommand createSubformCommand(String taskId, Task.LocateRange locateRange)
	{
		SubformCommand cmd = new SubformCommand();
		cmd.setTaskId(taskId);
		cmd.setLocateRange(locateRange);
		return cmd;
	}

	public static FieldCommand createFieldCommand(String taskId, Task.LocateRange fetchRange)
	{
		FieldCommand cmd = new FieldCommand();
		cmd.setTaskId(taskId);
		cmd.setFetchRange(fetchRange);
		return cmd;
	}

	public static RunCommand createRunCommand(String taskId, SortEntry sortEntry)
	{
		RunCommand cmd = new RunCommand();
		cmd.setTaskId(taskId);
		cmd.setSortEntry(sortEntry);
		return cmd;
	}

	public static FieldCommand createSubformFieldCommand(String taskId, Task.LocateRange fetchRange)
	{
		FieldCommand cmd = new FieldCommand();
		cmd.setTaskId(taskId);
		cmd.setFetchRange(fetchRange);
		return cmd;
	}

	public static RefreshCommand createRefreshCommand(String taskId)
	{
		// Unlike most factories here, the task id is passed to the RefreshCommand constructor
		// instead of a setter.
		return new RefreshCommand(taskId);
	}

	public static MoveCommand createMoveCommand(int direction, String taskId)
	{
		// The direction comes first in this method's parameters, ahead of the task id, unlike the
		// other factories.
		MoveCommand cmd = new MoveCommand();
		cmd.setDirection(direction);
		cmd.setTaskName(taskId);
		return cmd;
	}

	public static ActionCommand createActionCommand(String onRowId, String inMapEntry, FieldType[] actionInfo, Column[] onRowValueToVariable)
	{
		ActionCommand cmd = new ActionCommand();
		cmd.setOnRowId(onRowId);
		cmd.setInMapEntry(inMapEntry);
		cmd.setActionInfo(actionInfo);
		cmd.setOnRowValueToVariable(onRowValueToVariable);
		return cmd;
	}

	public static ToggleCommand createToggleCommand(String taskMapEntry, boolean setNearestPosition)
	{
		ToggleCommand cmd = new ToggleCommand();
		cmd.setTaskId(taskMapEntry);
		cmd.setNearestPosition(setNearestPosition);
		return cmd;
	}

	public static LocateEventCommand createLocateCommand(String taskMapEntry, int index, int includeCurrent, int dataType)
	{
		// The index goes to the constructor, the refresh mode is fixed at CURRENT_LOCATION, and
		// defaults are switched on; the args variant below does not call setUseDefaults.
		LocateEventCommand cmd = new LocateEventCommand(index);
		cmd.setTaskName(taskMapEntry);
		cmd.setRefreshMode(RefreshMode.CURRENT_LOCATION);
		cmd.setIncludeCurrent(includeCurrent);
		cmd.setUseDefaults(true);
		cmd.setDataType(dataType);

		return cmd;
	}

	public static LocateEventCommand createLocateWithArgsCommand(String taskMapEntry, int direction, int dataType, ArgumentList args, int includeCurrent)
	{
		LocateEventCommand cmd = new LocateEventCommand(direction);
		cmd.setTaskName(taskMapEntry);
		cmd.setRefreshMode(RefreshMode.CURRENT_LOCATION);
		cmd.setIncludeCurrent(includeCurrent);
		cmd.setDataType(dataType);
		// Without arguments the command keeps the CURRENT_LOCATION mode set above, and toFirst is
		// never set.
		if (args != null && args.size() != 0)
		{
			try { // if the first parameter is not a number, use the current location
				// The first argument is read as a packed decimal and shifted by one before the
				// lookup, so an argument of 0 asks for RefreshMode.fromInt(1) and 2 asks for
				// fromInt(3). A runtime failure, such as a non-numeric value, resets the mode to
				// CURRENT_LOCATION.
				cmd.setRefreshMode(RefreshMode.fromInt(new PackedDecimal(args.getValueAt(0, FieldType.NUMERIC, 0)).toInteger() + 1));
			}
			catch (RuntimeException e)
			{
				cmd.setRefreshMode(RefreshMode.CURRENT_LOCATION);
			}

			if (args.size() > 1) // if there are two parameters, the second one is toFirst
			{
				try
				{
					// The second argument is read as a boolean and only the string "1" counts as
					// true; a runtime failure sets toFirst to false.
					cmd.setToFirst(args.getValueAt(1, FieldType.BOOLEAN, 0).equals("1"));
				}
				catch (RuntimeException e)
				{
					cmd.setToFirst(false);
				}
			}
		}

		return cmd;
	}

	public static ExpandCommand createExpandCommand(String taskId, String treePath, String treeValues, String treeIsNull)
	{
		ExpandCommand cmd = new ExpandCommand();
		cmd.setTaskName(taskId);
		cmd.setTreePath(treePath);
		cmd.setTreeValues(treeValues);
		cmd.setTreeIsNulls(treeIsNull);

		return cmd;
	}

	public static DataviewCommand createDataviewCommand(String dataviewTaskId, int parent, String datasourceTaskId, int btnId, String miscField, String localPath)
	{
		// The data view to data source command is the DVtoDS kind of data view command.
		DataviewCommand cmd = new DVtoDS();
		cmd.setTaskId(dataviewTaskId);
		cmd.setParent(parent);
		cmd.setDatasourceTaskId(datasourceTaskId);
		cmd.setBtnId(btnId);
		cmd.setMiscField(miscField);
		cmd.setLocalPath(localPath);

		return cmd;
	}

	public static ExecuteCommand createExecuteCommand(String path, String prog, int timeout_msec, String defaultDir, String logonDomain,
	      String logonUser, ArrayList<FieldDef> varArray, ArrayList<Column> varSourceArray)
	{
		// All eight values go to setters one to one; nothing is checked or defaulted here.
		ExecuteCommand cmd = new ExecuteCommand();

		cmd.setPath(path);
		cmd.setProg(prog);
		cmd.setTimeout(timeout_msec);
		cmd.setDefaultDir(defaultDir);
		cmd.setLogonDomain(logonDomain);
		cmd.setLogonUser(logonUser);
		cmd.setVarArray(varArray);
		cmd.setVarSourceArray(varSourceArray);

		return cmd;
	}

	public static ResultCommand createResultCommand(String onRowId, String inMapEntry, String jsonObj, StorageAttribute sourceFieldType, int onFetchToIndex, String digits)
	{
		ResultCommand cmd = new ResultCommand();

		cmd.setOnRowId(onRowId);
		cmd.setInMapEntry(inMapEntry);
		cmd.setJsonObj(jsonObj);
		cmd.setSourceFieldType(sourceFieldType);
		cmd.setOnFetchToIndex(onFetchToIndex);
		cmd.setDigits(digits);

		return cmd;
	}

	public static ArgCommand createArgCommand(String taskId, String prevCmd)
	{
		ArgCommand cmd = new ArgCommand();
		// prevCmd fills the command's previous-command slot. The formatting overload further down
		// reuses this factory and passes its display mask in that slot.
		cmd.setTaskName(taskId);
		cmd.setPrevCmd(prevCmd);
		return cmd;
	}

	public static SearchCommand createSearchCommand(String onRowId, String inMapEntry, boolean onAll)
	{
		SearchCommand cmd = new SearchCommand();

		cmd.setOnRowId(onRowId);
		cmd.setInMapEntry(inMapEntry);
		cmd.setOnAll(onAll);
		// A search always uses the task's own locate refresh mode, whatever the caller's other
		// values are.
		cmd.setRefreshMode(RefreshMode.USE_TASK_LOCATE);

		return cmd;
	}

	public static OpenCommand createOpenCommand(String programName, int instance, String initialfile, boolean isPrimeInstance, int windowState)
	{
		OpenCommand cmd = new OpenCommand();
		cmd.setProgramName(programName);
		cmd.setInstance(instance);
		cmd.setInitialFile(initialfile);
		cmd.setPrimeInstance(isPrimeInstance);

		return cmd;
	}

	public static RowCommand createRowCommand(String taskId, int referenceLocation, int isLogical, int rowIndex, int validate)
	{
		RowCommand cmd = new RowCommand();

		cmd.setTaskName(taskId);
		cmd.setLogical(isLogical);
		// The row index is stored plus one, so a caller's 0 becomes 1 and 4 becomes 5. The two
		// sort factories further down set the row index without this shift.
		cmd.setRowIndex(rowIndex + 1);
		cmd.setValidate(validate);
		cmd.setReferenceLocation(referenceLocation);

		return cmd;
	}

	public static CountCommand createCountCommand(String taskName, int includeCurrent, ArgumentList args)
	{
		CountCommand cmd = new CountCommand();
		cmd.setTaskName(taskName);
		cmd.setIncludeCurrent(includeCurrent);

		// Without arguments no count is set on the command. With arguments the first one is parsed
		// as a packed decimal, and any exception, not only a runtime one, sets the count to 0.
		if (args != null && args.size() != 0)
		{
			try
			{
				cmd.setCount(new PackedDecimal(args.getValueAt(0, FieldType.NUMERIC, 0)).toInteger());
			}
			catch (Exception e)
			{
				cmd.setCount(0);
			}
		}

		return cmd;
	}

	public static FlagCommand createFlagCommand(String taskMapEntry, boolean onEof, boolean onBof)
	{
		FlagCommand cmd = new FlagCommand();
		cmd.setTaskName(taskMapEntry);
		cmd.setOnEof(onEof);
		cmd.setOnBof(onBof);

		return cmd;
	}

	public static ModeCommand createModeCommand(String onRowId, boolean onDisplay, int onModifyScope)
	{
		ModeCommand cmd = new ModeCommand();
		cmd.setOnRowId(onRowId);
		cmd.setOnDisplay(onDisplay);
		cmd.setOnModifyScope(onModifyScope);

		return cmd;
	}

	public static MarkCommand createMarkCommand(String taskMapEntry, boolean onToggle)
	{
		MarkCommand cmd = new MarkCommand();
		cmd.setTaskName(taskMapEntry);
		cmd.setOnToggle(onToggle);

		return cmd;
	}

	public static RecomputeCommand createRecomputeCommand(String taskName, int fieldId, boolean ignoreSubformRecompute)
	{
		// RecomputeCommand writes the field id as fieldid and writes ignoreSubformRecompute only
		// when it is true.
		RecomputeCommand cmd = new RecomputeCommand();
		cmd.setTaskName(taskName);
		cmd.setFieldId(fieldId);
		cmd.setIgnoreSubformRecompute(ignoreSubformRecompute);

		return cmd;
	}

	public static TransCommand createTransCommand(char oper, String taskName, boolean reversible, char level)
	{
		// oper and level are single characters that TransCommand writes as attributes; a level of
		// char 0 is left out of the XML.
		TransCommand cmd = new TransCommand();
		cmd.setTaskName(taskName);
		cmd.setOper(oper);
		cmd.setReversible(reversible);
		cmd.setLevel(level);

		return cmd;
	}

	public static ExecOperCommand createOperCommand(String taskName, String handlerId,
	    int operIdx, int ditIdx, String value)
	{
		ExecOperCommand cmd = new ExecOperCommand();
		cmd.setOperIdx(operIdx);
		cmd.setTaskName(taskName);
		cmd.setHandlerId(handlerId);
		cmd.setDitIdx(ditIdx);
		// An empty value is replaced by a single space while null is kept. As a result
		// ExecOperCommand writes val=" " for an empty string and no val attribute at all for null.
		if (value != null && value.length() == 0)
			cmd.setValue(" ");
		else
			cmd.setValue(value);
		return cmd;
	}

	public static VerifyCacheCommand createVerifyCacheCommand(Hashtable<String, String> filesCacheServerLastModified, boolean useHttps)
	{
		VerifyCacheCommand cmd = new VerifyCacheCommand();
		// VerifyCacheCommand writes one cacheFileInfo element per map entry, and none when the map
		// is null or empty.
		cmd.setCacheFiles(filesCacheServerLastModified);
		cmd.setUseHttps(useHttps);

		return cmd;
	}

	public static AbortNonOfflineTasksCommand createAbortNonOfflineTasksCommand()
	{
		return new AbortNonOfflineTasksCommand();
	}

	public static ExecMenuCommand createExecMenuCommand(String taskId, int uuid, int type)
	{
		ExecMenuCommand cmd = new ExecMenuCommand();
		// uuid is written as mnuuid and type becomes the menu component, written as mnucomp.
		cmd.setMenuUuid(uuid);
		cmd.setMenuComp(type);
    cmd.setTaskName(taskId);

		return cmd;
	}

	public static EvaluateCommand createEvaluateCommand(String taskName, FieldType exprType, int exprIdx, int exprDigits, Task exprSource)
	{
		EvaluateCommand cmd = new EvaluateCommand();
		cmd.setTaskName(taskName);
		cmd.setExprIdx(exprIdx);
		cmd.setExprType(exprType);
		cmd.setExprSource(exprSource);
		// exprDigits is set only when positive. Otherwise the command keeps the Integer.MIN_VALUE
		// from its constructor, and EvaluateCommand then adds no digits after the type code.
		if (exprDigits > 0)
			cmd.setExprDigits(exprDigits);

		return cmd;
	}

	public static ResetCommand createResetCommand()
	{
		return new ResetCommand();
	}

	public static ClearCommand createClearCommand(String taskId)
	{
		ClearCommand cmd = new ClearCommand();

		cmd.setTaskName(taskId);

		return cmd;
	}

	public static InputForceWriteCommand createInputForceWriteCommand(String iniputParam)
	{
		InputForceWriteCommand cmd = new InputForceWriteCommand();

		cmd.setInputParam(iniputParam);

		return cmd;
	}

	public static CloseCommand createCloseCommand(String taskId, int closeFlag)
	{
		CloseCommand cmd = new CloseCommand();

		cmd.setTaskName(taskId);
		cmd.setCloseFlag(closeFlag);

		return cmd;
	}

	public static ScrollCommand createScrollCommand(String taskId, int scrollDirection, int savePosition)
	{
		ScrollCommand cmd = new ScrollCommand();

		cmd.setTaskName(taskId);
		cmd.setDirection(scrollDirection);
		// A scroll always refreshes at the current location.
		cmd.setRefreshMode(RefreshMode.CURRENT_LOCATION);
		cmd.setSavePosition(savePosition);

		return cmd;
	}


	/**
	 * A user range on the field of the given range, as the server's addrange command gives it; the
	 * caller fills in the bounds.
	 */
	public static SubformCommand createRangeCommand(String taskId, Task.LocateRange range)
	{
		// This builds the same SubformCommand that createSubformCommand builds, with the range
		// stored through setLocateRange.
		SubformCommand cmd = new SubformCommand();
		cmd.setTaskId(taskId);
		cmd.setLocateRange(range);
		return cmd;
	}

	/**
	 * A user locate on the field of the given range, as the server's addlocate command gives it;
	 * the caller fills in the bounds.
	 */
	public static AddLocCommand createLocateCommand(String taskId, Task.LocateRange range)
	{
		AddLocCommand cmd = new AddLocCommand();
		cmd.setTaskId(taskId);
		cmd.setLocateRange(range);
		return cmd;
	}

	/**
	 * An incremental locate: the text typed so far into the locate control, looked for in the
	 * control's field.
	 */
	public static LocateEventCommand createLocateCommand(String taskId, int controlId, String locateText, LocateMode locateMode,
	    int fieldId)
	{
		// Uses the no-argument LocateEventCommand constructor, unlike the event overloads that
		// pass an event number; the locate text, mode, control and field carry the request.
		LocateEventCommand cmd = new LocateEventCommand();
		cmd.setTaskName(taskId);
		cmd.setControlId(controlId);
		cmd.setLocateText(locateText);
		cmd.setLocateMode(locateMode);
		cmd.setFieldId(fieldId);
		return cmd;
	}

	/**
	 * A data view control command for the given kind of local update of the task.
	 */
	public static ControlCommand createEventCommand(String taskId, UpdateKind kind)
	{
		// The UpdateKind supplies the data view command type, and the command is then built by
		// createControlCommand like any other control command.
		return createControlCommand(taskId, kind.getCommandType());
	}

	/**
	 * An event that carries a view position: the start index, the arguments and the key of a
	 * record.
	 */
	public static LocateEventCommand createEventCommand(String taskId, int event, int startIndex, ArgumentList args, int key)
	{
		LocateEventCommand cmd = new LocateEventCommand(event, startIndex, key);
		cmd.setTaskName(taskId);
		cmd.setArgs(args);
		return cmd;
	}

	/**
	 * A view refresh event from the given view position, for the given number of rows.
	 */
	public static LocateEventCommand createEventCommand(String taskId, int event, int dvPos, int rows)
	{
		// The third constructor value, which the overload above fills with the record key, is
		// fixed at 0 here.
		LocateEventCommand cmd = new LocateEventCommand(event, dvPos, 0);
		cmd.setTaskName(taskId);
		cmd.setRows(rows);
		return cmd;
	}

	/**
	 * A view refresh event with arguments, from the given view position, for the given number of
	 * rows.
	 */
	public static LocateEventCommand createEventCommandWithParams(String taskId, int event, int rows, ArgumentList params, int dvPos)
	{
		// dvPos is the last parameter of this method but the third of createEventCommand, so the
		// values are reordered in this call before the arguments are attached.
		LocateEventCommand cmd = createEventCommand(taskId, event, dvPos, rows);
		cmd.setArgs(params);
		return cmd;
	}

	/**
	 * A refresh of the one record with the given id (event 294).
	 */
	public static LocateEventCommand createRecordRefreshCommand(String taskId, int recordId, int dvPos)
	{
		// The record id goes into the constructor slot that holds the key in the event overloads.
		LocateEventCommand cmd = new LocateEventCommand(294, dvPos, recordId);
		cmd.setTaskName(taskId);
		return cmd;
	}

	/**
	 * A sort by a column's field at the current location (event 268); direction 0 is ascending.
	 * The column index only tells the caller's column apart; the field decides the sort.
	 */
	public static RowCommand createColumnSortCommand(String taskId, int direction, int columnIndex, int fieldId, int position)
	{
		RowCommand cmd = new RowCommand();
		cmd.setTaskName(taskId);
		// The direction is stored through setLogical and the field id through
		// setReferenceLocation, so the sort travels in the slots that createRowCommand uses for
		// row navigation. The position is stored without the plus-one shift.
		cmd.setLogical(direction);
		cmd.setReferenceLocation(fieldId);
		cmd.setRowIndex(position);
		return cmd;
	}

	/**
	 * A sort of the view at the current location by the sort given in the arguments: the first
	 * argument is the field index, the second, if given, the direction (0 ascending).
	 */
	public static RowCommand createSortDataViewCommand(String taskId, int position, ArgumentList args)
	{
		RowCommand cmd = new RowCommand();
		cmd.setTaskName(taskId);
		cmd.setRowIndex(position);
		if (args != null && args.size() != 0)
		{
			try
			{
				// Without arguments neither sort value is set. If either argument fails to parse,
				// both values are reset to 0, even when the first was already read; for example, a
				// valid field index of 3 followed by an unreadable direction ends as 0 and 0.
				cmd.setReferenceLocation(new PackedDecimal(args.getValueAt(0, FieldType.NUMERIC, 0)).toInteger());
				if (args.size() > 1)
					cmd.setLogical(new PackedDecimal(args.getValueAt(1, FieldType.NUMERIC, 0)).toInteger());
			}
			catch (RuntimeException e)
			{
				cmd.setReferenceLocation(0);
				cmd.setLogical(0);
			}
		}
		return cmd;
	}

	public static SelectCommand createSelectCommand(String taskId, SelectCommand.Action action)
	{
		// The action is turned into an Option and handled like any other select.
		return createSelectCommand(taskId, action.toOption());
	}

	public static SelectCommand createSelectCommand(String taskId, SelectCommand.Mode mode)
	{
		return createSelectCommand(taskId, mode.toOption());
	}

	/**
	 * The close event that opens the program of the given control of the task.
	 */
	public static CloseCommand createMarkCommand(String taskId, int controlId)
	{
		CloseCommand cmd = new CloseCommand();
		cmd.setTaskName(taskId);
		// The control id is sent as its decimal text, so 12 becomes "12".
		cmd.setControlName(String.valueOf(controlId));
		return cmd;
	}

	/**
	 * Asks the server to format a value with the display mask, picture, alignment, scale and extra
	 * properties given.
	 */
	public static ArgCommand createArgCommand(String taskId, String dspMask, String pic, Alignment align, int scale, String extProps)
	{
		// The display mask takes the prevCmd slot of the two-argument factory; the picture,
		// alignment, scale and extra properties are added after that.
		ArgCommand cmd = createArgCommand(taskId, dspMask);
		cmd.setPicture(pic);
		cmd.setAlignment(align);
		cmd.setScale(scale);
		cmd.setExtProps(extProps);
		return cmd;
	}

	/**
	 * Returns a value to the server for the task, e.g. the value a called program assigns.
	 */
	public static ResultCommand createResultCommand(String taskId, String value)
	{
		ResultCommand cmd = new ResultCommand();
		// The task id goes into the onRowId slot and the value into the jsonObj slot. No map
		// entry, field type, fetch index or digits are set.
		cmd.setOnRowId(taskId);
		cmd.setJsonObj(value);
		return cmd;
	}

	/**
	 * The menu command, as createExecMenuCommand makes it.
	 */
	public static ExecMenuCommand createMenuCommand(String taskId, int uuid, int type)
	{
		// Delegates unchanged, so both names give identical commands.
		return createExecMenuCommand(taskId, uuid, type);
	}

	/**
	 * The event command of a task, as createEventCommand makes it.
	 */
	public static EventCommand createTaskEventCommand(String taskId, int event)
	{
		return createEventCommand(taskId, event);
	}

	/**
	 * The operation command, as createOperCommand makes it.
	 */
	public static ExecOperCommand createExecOperCommand(String taskName, String handlerId, int operIdx, int ditIdx, String value)
	{
		// Delegates unchanged to createOperCommand, so an empty value is again sent as a single
		// space.
		return createOperCommand(taskName, handlerId, operIdx, ditIdx, value);
	}
}
