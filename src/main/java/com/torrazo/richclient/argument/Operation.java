package com.torrazo.richclient.argument;

import android.content.Intent;
import android.util.SparseArray;
import android.util.Xml;

import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.prirara.java.elemnts.ObjectUtils;
import com.torrazo.core.CoreApplication;
import com.torrazo.core.GCPrintDialog;
import com.torrazo.http.UrlCodec;
import com.torrazo.richclient.ActionHelper;
import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.cache.CacheFiles;
import com.torrazo.richclient.command.Command;
import com.torrazo.richclient.command.CommandFactory;
import com.torrazo.richclient.command.ExecOperCommand;
import com.torrazo.richclient.command.ResetCommand;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.events.Event;
import com.torrazo.richclient.events.Event2;
import com.torrazo.richclient.events.EventHandler;
import com.torrazo.richclient.expression.ConditionFlag;
import com.torrazo.richclient.expression.Expression;
import com.torrazo.richclient.monitor.FileUtils;
import com.torrazo.richclient.monitor.FlowMonitorQueue;
import com.torrazo.richclient.monitor.XmlProperties;
import com.torrazo.richclient.runtime.MGData;
import com.torrazo.richclient.runtime.RowNavigation.FlowDirection;
import com.torrazo.richclient.runtime.RowNavigation.FlowMode;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.task.TaskFactory;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.unipaas.intent.IntentLauncher;
import com.torrazo.unipaas.management.data.PackedDecimal;
import com.torrazo.unipaas.management.data.VectorType;
import com.torrazo.unipaas.management.task.TaskDefinitionParser;
import com.torrazo.unipaas.management.task.TaskId;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.DataTypes.TypeCompat;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;
import com.torrazo.util.StringUtils2;
import com.torrazo.util.TextWidthUtils;
import com.torrazo.util.constants.CallOperationMode;
import com.torrazo.xml.XmlTokenizer;

import java.io.File;
import java.util.ArrayList;

/**
 * An operation of a task, parsed from the XML sent by the server
 */
public class Operation {
	// types of operations
	public final static char OPCODE_BLOCK_IF = 5;
	public final static char OPCODE_BLOCK_ELSE = 98;
	public final static char OPCODE_BLOCK_LOOP = 97;
	public final static char OPCODE_BLOCK_END = 6;
	public final static char OPCODE_CALLTASK = 7;
	public final static char OPCODE_EXEC = 13;
	public final static char OPCODE_RAISE = 14;
	public final static char OPCODE_ASSIGN = 8;
	public final static char OPCODE_UPDATE = 9;
	public final static char OPCODE_VERIFY = 2;

	private Expression expression;
	private int endIndex;
	private int closeIndex;
	private EventHandler context;

	private int type; // see OPCODE_xxx
	private Field field;
	private String text; // message text
	private char display;
	private char mode;
	private char subtype;
	private int serverId = -1;
	private Command serverOperation;
	private boolean execOnServer;

	// used by message operation only
	private Expression titleExpression; // Expression whose result is the
	// message window title
	private Expression defaultButtonExpression; // Expression whose result is
	// the message window button
	private String title;
	private char image;
	private char buttons;
	private int defaultButton;

	private Field returnValue;
	private boolean errorLogAppend;

	private CallOperationMode callMode;
	private String subformControl;
	private String publicName;
	private String programDescription;

	private boolean checkByServer;

	private boolean copyGlobalParams;

	private Task task; // the task to which the operation belongs
	private ArgumentList arguments;
	private String methodName;
	private String assemblyName;

	// decides if the raised event waits; used only for OPCODE_RAISE operations
	private final ConditionFlag waitFlag = new ConditionFlag(false);
	private boolean interactive;

	private final int flags;

	private final ConditionFlag condition = new ConditionFlag(true);
	private Event2 event;
	private final ConditionFlag retainFocus = new ConditionFlag(false);

	private final ConditionFlag syncData = new ConditionFlag(false);

	private OperDirection direction = OperDirection.COMBINE;
	private OperFlowMode flowMode = OperFlowMode.COMBINE;
	private GuiEnums.WindowShowState showMode;

	private boolean undo;

	/*
	 * Constructor
	 */
	protected Operation() {

		// The constructor fixes these defaults, so an operation keeps them unless its XML
		// attributes override them: messages display in the status line ('S'), windows open
		// normally, and updates are undoable.
		flags = 65743;
		display = 'S';
		showMode = GuiEnums.WindowShowState.SHOW_NORMAL;
		undo = true;

	}

	/*
	 * Get result of operation
	 */
	public TaskId getResult() {
		return operationResult;
	}

	/*
	 * Get Call mode of operation
	 */
	public CallOperationMode getCallMode() {

		return callMode;
	}

	/*
	 * Get task from operation
	 */
	public Task getTask() {
		return task;
	}

	/**
	 * A private field holding the result of the operation. Should be parsed
	 * from the input stream
	 */
	private TaskId operationResult;

	/*
	 * Check if waiting
	 */
	private boolean isWaiting() {
		return waitFlag.evaluate();
	}

	/*
	 * Fill the operation from the XML sent by the server
	 */
	protected final void parse(Task tsk, EventHandler hndlr) {

		// The task and handler must be stored before any tag is processed, because parseAttributes
		// reads context.getId() when it builds the server command.
		XmlTokenizer xmlParser = ClientContext.getInstance().getParser();
		String nodeName;
		this.task = tsk;
		this.context = hndlr;

		// Tags are consumed one after another until processTag reports the end. That happens at a
		// null tag, at the closing "/oper" tag, or at an unrecognized tag.
		while (true) {
			nodeName = xmlParser.getTagName();

			if (!processTag(xmlParser, nodeName, tsk)) {
				break;
			}
		}

	}

	/**
	 * processes xml tag received from server
	 * 
	 * @param xmlParser
	 * @param nodeType
	 * @param tsk
	 * @return true - if tags are not depleted, else - false
	 */
	private boolean processTag(XmlTokenizer xmlParser, String nodeType, Task tsk) {
		if (nodeType == null) {
			return false;
		} else if (nodeType.equals("event")) {
			// load raise event description
			event = new Event2(tsk);
			// A raise-event description that fails to load is only printed, and parsing goes on
			// with the next tag. The event may then be only partly filled.
			try {
				event.fillData(xmlParser, tsk);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (nodeType.equals("oper")) {
			// load operation description
			parseOperation(xmlParser, tsk);
		} else if (nodeType.equals("/oper")) {
			xmlParser.skipTag();
			return false;
		} else if (nodeType.equals("taskDefinitionId"))
		{
			loadDefinition(xmlParser);
		} else { // there is no such tag
			Logger.getInstance().writeError("There is no such tag in Operation. "
					+ "Insert else if to Operation.initInnerObjects for " + nodeType);
			return false;
		}
		return true;
	}

	/**
	 * load operation description
	 * 
	 * @param xmlParser
	 * @param tsk
	 */
	private void parseOperation(XmlTokenizer xmlParser, Task tsk) {
		String operationStartTag;
		// find end index of the operation tag
		int objXmlEndIndex = xmlParser.getXml().indexOf(">", xmlParser.getPosition());
		if ((objXmlEndIndex != -1) && (objXmlEndIndex < xmlParser.getXml().length())) {
			operationStartTag = xmlParser.readChars(objXmlEndIndex); // get the
																						// operation
																						// definition
			int operTagIndex = operationStartTag.indexOf("oper");
			// This skips past the "oper" name so that only the attribute text is tokenized. The
			// tokens come out as alternating name and value strings, split on the quote character.
			xmlParser.advance(operTagIndex + ("oper".length()));
			// parse the operation attributes
			ArrayList<String> attrsList = XmlTokenizer.getTokens(xmlParser.readChars(objXmlEndIndex),
					"\"");
			parseAttributes(attrsList, tsk); // parse the attributes

			// This moves the parser just past the '>' so the next getTagName call sees the inner
			// or closing tag.
			xmlParser.setPosition(objXmlEndIndex + (">".length()));
		} else {
			Logger.getInstance().writeError("in Command.FillData() out of string bounds");
		}

	}

	/**
	 * parse attributes of the operation
	 */
	private void parseAttributes(ArrayList<String> attrsList, Task tsk) {
		boolean isGuiThreadExecution = false;
		String currToken;
		String currValue;
		// Attributes are read in pairs, name then value, so the list is expected to hold an even
		// number of entries.
		for (int i = 0; i < attrsList.size(); i += 2) {
			currToken = attrsList.get(i); // get token name
			currValue = attrsList.get(i + 1); // get token value
			if (currToken.equals("type")) {
				type = XmlTokenizer.parseIntValue(currValue);
			} else if (currToken.equals("fld")) {
				field = parseField(currValue, task);
			} else if (currToken.equals("exp")) {
				expression = tsk.getExpressionById(XmlTokenizer.parseIntValue(currValue));
			} else if (currToken.equals("text")) {
				text = XmlTokenizer.unescape(currValue);
			} else if (currToken.equals("mode")) {
				mode = currValue.charAt(0);
			} else if (currToken.equals("subtype")) {
				// The subtype changes the type only if "type" was already parsed. If "subtype"
				// comes first, a BLOCK_IF type read later stays BLOCK_IF.
				subtype = currValue.charAt(0);

				if (type == Operation.OPCODE_BLOCK_IF) {
					if (subtype == 'E')
						type = Operation.OPCODE_BLOCK_ELSE;
					else if (subtype == 'L') {
						type = Operation.OPCODE_BLOCK_LOOP;
					}
				}
			} else if (currToken.equals("close")) {
				closeIndex = XmlTokenizer.parseIntValue(currValue);
			} else if (currToken.equals("end")) {
				endIndex = XmlTokenizer.parseIntValue(currValue);
			} else if (currToken.equals("how")) {
				interactive = currValue.equals("I");
			} else if (currToken.equals("undo")) {
				if (currValue.charAt(0) == 'N') {
					undo = false;
				} else if (currValue.charAt(0) == 'Y') {
					undo = true;
				} else {
					Logger.getInstance().writeError("in Operation.initElements(): No such value to the MG_ATTR_UNDO for "
							+ currValue);
				}
			} else if (currToken.equals("display")) {
				display = currValue.charAt(0);
			} else if (currToken.equals("wait")) {
				waitFlag.parse(tsk, currValue);
			} else if (currToken.equals("retainFocus")) {
				retainFocus.parse(tsk, currValue);
			} else if (currToken.equals("syncData")) {
				syncData.parse(tsk, currValue);
			} else if (currToken.equals("show")) {
				showMode = GuiEnums.WindowShowState.fromValue(XmlTokenizer.parseIntValue(currValue));
			} else if (currToken.equals("cnd")) {
				condition.parse(tsk, currValue);
			} else if (currToken.equals("arglist")) {
				arguments = new ArgumentList();
				arguments.loadFromSpec(currValue, task);
			} else if (currToken.equals("refreshon")) {
				// This relies on "arglist" appearing earlier in the same tag, because arguments is
				// only created there.
				arguments.setName(currValue.trim());
			} else if (currToken.equals("serverid")) {
				serverId = XmlTokenizer.parseIntValue(currValue);
			} else if (currToken.equals("operCallMode")) {
				callMode = CallOperationMode.fromChar(currValue.charAt(0));
			} else if (currToken.equals("subformCtrl")) {
				subformControl = XmlTokenizer.unescape(currValue);
			} else if (currToken.equals("checkByServer")) {
				checkByServer = XmlTokenizer.parseBoolValue(currValue);
			} else if (currToken.equals("public_name")) {
				publicName = currValue;
			} else if (currToken.equals("prgDescription")) {
				programDescription = currValue;
			} else if (currToken.equals("copy_global_params")) {
				copyGlobalParams = XmlTokenizer.parseBoolValue(currValue);
			} else if (currToken.equals("execOnServer")) {
				execOnServer = XmlTokenizer.parseBoolValue(currValue);
			} else if (currToken.equals("title")) {
				title = XmlTokenizer.unescape(currValue);
			} else if (currToken.equals("titleExp")) {
				titleExpression = tsk.getExpressionById(XmlTokenizer.parseIntValue(currValue));
			} else if (currToken.equals("image")) {
				image = currValue.charAt(0);
			} else if (currToken.equals("buttons")) {
				buttons = currValue.charAt(0);
			} else if (currToken.equals("defaultButton")) {
				defaultButton = XmlTokenizer.parseIntValue(currValue);
			} else if (currToken.equals("defaultButtonExp")) {
				defaultButtonExpression = tsk.getExpressionById(XmlTokenizer.parseIntValue(currValue));
			} else if (currToken.equals("returnVal")) {
				returnValue = parseField(currValue, task);
			} else if (currToken.equals("errorLogAppend")) {
				errorLogAppend = XmlTokenizer.parseBoolValue(currValue);
			} else if (currToken.equals("operDir")) {
				this.direction = OperDirection.fromCode(currValue.charAt(0));
			} else if (currToken.equals("operFlowMode")) {
				this.flowMode = OperFlowMode.fromCode(currValue.charAt(0));
			} else if (currToken.equals("method_name")) {
				methodName = currValue;
			} else if (currToken.equals("asm_url")) {
				String assemblyUrl = currValue;
				// isGuiThreadExecution holds only what was parsed so far. It affects "asm_url" and
				// "asm_content" only when "isGuiThreadExecution" comes before them.
				assemblyName = extractCachePath(assemblyUrl, isGuiThreadExecution);
			} else if (currToken.equals("asm_name")) {
				assemblyName = currValue;
			} else if (currToken.equals("asm_content")) {
				verifyAssemblyContent(currValue, isGuiThreadExecution);
			} else if (currToken.equals("isGuiThreadExecution")) {
				isGuiThreadExecution = XmlTokenizer.parseBoolValue(currValue);
			} else { // there is no such token
				Logger.getInstance().writeError("There is no such tag in Operation class. "
						+ "Insert case to Operation.initElements for " + currToken);
			}
		}

		// create, if needed, the command that will be sent to the server
		if (serverId > -1) {
			serverOperation = CommandFactory.createOperCommand(this.task.getTaskTag(), ""
					+ context.getId(), serverId, Integer.MIN_VALUE, null);
		}
	}

	/**
	 * load definition of subtask from the xml read from server
	 * 
	 * @param xmlParser
	 */
	public void loadDefinition(XmlTokenizer xmlParser) {
		String definition = xmlParser.readEmptyElement(); // get the string
																// definition
																// that exists
																// between the
																// tags
		/*
		 * create the taskId
		 */
		try {
			TaskDefinitionParser.TaskIdListener listener = new TaskDefinitionParser.TaskIdListener() {

				@Override
				public void onTaskId(TaskId taskId) {
					setResult(taskId);
				}
			};
			TaskDefinitionParser parser = new TaskDefinitionParser(listener);
			// The definition text is handed to the parser as UTF-8 bytes. The listener stores each
			// TaskId it reports as this operation's result, so the last reported one wins.
			parser.parseXml(definition.getBytes(Xml.Encoding.UTF_8.toString()));
		} catch (Throwable e) {
			// rethrow passes any Throwable on unchanged, so checked parser exceptions reach the
			// caller without being wrapped.
			throw rethrow(e);
		}

	}

	/**
	 * Set task id result
	 */
	void setResult(TaskId result) {

		this.operationResult = result;

	}

	/**
	 * This function parses the given string and creates the corresponding field
	 * object.
	 * 
	 * @param fldstr
	 * - string containing the field spec
	 * @param tsk
	 * - the task where the field exist
	 * @return
	 */
	public static Field parseField(String fldstr, Task tsk) {
		Field fld = null; // create the field object
		// tokenize he string to extract the field info
		ArrayList<String> tokens = XmlTokenizer.getTokens(fldstr, ", ");
		//
		if (tokens.size() == 2) {
			int formId = Integer.parseInt(tokens.get(0));
			int execFld = Integer.parseInt(tokens.get(1));
			fld = (Field) tsk.getFieldAtLevel(formId, execFld);
		} else {
			// error
			Logger.getInstance().writeError(String.format("Unknown field: '{0}'", fldstr));
		}
		return fld;
	}

	/*
	 * Run task operations
	 */
	public final boolean runOperation(boolean isRow) {

		Task callerTask;
		Operation operation;
		boolean handled;
		Event2 eventFromQueue = ClientContext.getInstance().getEventsManager().getLastEvent();
		FlowMonitorQueue flowMonitor = FlowMonitorQueue.getInstance();

		if (eventFromQueue != null) {
			callerTask = eventFromQueue.getEventTask();
		} else {
			callerTask = null;
		}

		// A server-side operation (type 99) that is not run for a row only needs its condition to
		// be true. Every other case goes through shouldRunNow, which also checks direction and
		// flow mode.
		if ((!isRow && type == 99 && condition.isTrue()) || shouldRunNow()) {

			// Loop and end-block operations are not reported to the flow monitor when they run.
			// Only loop operations are left out when an operation is skipped.
			if (type != OPCODE_BLOCK_LOOP && type != Operation.OPCODE_BLOCK_END)
				flowMonitor.addFlowOperation(this, task.getFlowMode(), task.getDirection(), true);

			operation = this;
			int code = operation.getType();

			try {
				switch (code) {

				case OPCODE_VERIFY:
					handled = showMessage();
					break;

				case OPCODE_BLOCK_IF:
					handled = proceed();
					break;

				case OPCODE_BLOCK_LOOP:
					if (!isExecOnServer()) {
						handled = proceed();
					} else {
						dispatchOperation(callerTask);
						handled = true;
					}
					break;

				case OPCODE_BLOCK_ELSE:

					handled = finish();
					break;

				case OPCODE_CALLTASK:
					ClientBase clientBase = ClientLauncher.getClientForTask(this);
					if (assemblyName != null) {
						validateMethod();
					} else if (publicName != null && clientBase.isOffline()) {
						runParallelProgram();
					} else {
						// call from a subform control
						if (subformControl != null) {

							boolean accepted = true;
							// When the server must approve the call, the command is first sent in
							// check-only mode. The flag is reset afterwards so the real call below
							// is not check-only.
							if (checkByServer) {

								ExecOperCommand cmd = (ExecOperCommand) serverOperation;

								// the server command must exist
								GeneralUtils.assertTrue(cmd != null);
								cmd.setCheckOnly(true);

								// let the server check the call; in case not
								// approved by the server - cancel the execution.
								runCalled(callerTask);

								cmd.setCheckOnly(false);

								// A non-negative index from checkOperation means the server did
								// not approve the call, so the subform is neither refreshed nor
								// called.
								if (ClientContext.getInstance().getEventsManager().checkOperation(this, true) > -1) {
									accepted = false;
								}
							}

							// execute the operation: accepted - if got approval
							// from server
							if (accepted) {
								GridForm gridForm = (GridForm) task.getForm();
								FormControl row = gridForm.findRowByNameInParents(subformControl);

								if (row != null) {
									Task childTask = row.getSubformField();
									if (childTask != null) {
										// If the child task refuses to refresh, the whole call is
										// dropped and counted as handled. The break leaves the
										// switch, not just the if.
										if (childTask.canRefresh(true, false, true, false) == false) {
											handled = true;
											break;
										}
										Task parentTask = (Task) row.getForm().getTask();
										parentTask.getSubformHelper().refreshSubform(parentTask, childTask);
									}

									if (ActionHelper.getCurrent() != null && ActionHelper.getCurrent().containsFocus(row) == true) {
										task.setRetainFocus(false);
									}

									task.setRetainFocus(retainFocus.evaluate());
								}
								// send the call command.
								runCalled(callerTask);
							}
						} else {
							runCalled(callerTask);
						}
					}

					handled = true;
					break;

				case OPCODE_ASSIGN:
					assignField();
					handled = true;
					break;

				case OPCODE_UPDATE:
					updateFieldValue(callerTask);
					handled = true;
					break;

				case OPCODE_EXEC:
					evaluateExpression();
					handled = true;
					break;

				case OPCODE_RAISE:
					raiseEvent(callerTask, isRow);
					handled = true;
					break;

				case 99: // server-side operation
					dispatchOperation(callerTask);

					handled = true;
					break;

				default:
					Logger.getInstance().writeError("There is no such type of operation " + type);
					handled = true;
					break;
				}

				// handled is true for all types except that VERIFY returns whether the message was
				// an error or retry ('E' or 'R').
				return handled;
			}

			catch (Exception err) {

				throw err;
			}
		} else {
			if (type != OPCODE_BLOCK_LOOP)
				flowMonitor.addFlowOperation(this, task.getFlowMode(), task.getDirection(), false);

		}

		return false;

	}

	/**
	 * run a parallel program using the parameters given
	 */
	private void runParallelProgram() {
		startParallelProgram(task, publicName, arguments, copyGlobalParams,
				programDescription);
	}

	/**
	 * runs another parallel program
	 * 
	 * @param task
	 *            - parent executing the parallel program
	 * @param name
	 *            - name of the parallel program task
	 * @param arguments
	 * @param exeScopeOnly
	 * @param progDescription
	 *            - parallel program description
	 */
	public static void startParallelProgram(Task task, String name,
			ArgumentList arguments, boolean exeScopeOnly, String progDescription) {
		// parallel programs are not allowed from offline tasks
		if (task.isOffline()) {
			Logger.getInstance().writeError("Can't run a parallel program from an offline task");
			return;
		}

		// With exeScopeOnly, a reset command is queued and the client is switched to sending only
		// commands before the new program's properties are prepared.
		if (exeScopeOnly) {
			// add a reset command and keep only the commands
			MGData mgdata = task.getMGData();
			ResetCommand resetCommand = CommandFactory
					.createResetCommand();
			mgdata.getCommandsTable().add(resetCommand);

			ClientLauncher.getClientForContext(task).setCommandMode(ClientBase.TaskCommandMode.ONLY_COMMANDS);

		}

		// add the new program parameters to the properties
		XmlProperties xmlProperties = ClientContext.getInstance().getXmlProperties();
		// The context id is cleared so the parallel program does not reuse the current context.
		ClientContext.getInstance().setContextId(null);

		// add the new program name
		xmlProperties.setProperty("prgname", name);
		// add new program description
		if (!TextUtils.isEmpty(progDescription)) {
			xmlProperties.setProperty("prgdescription", progDescription);
		}
		/*
		 * this flag indicate to the Server that we deal with parallel
		 * execution.
		 */
		xmlProperties.setProperty("ParallelExecution", "Y");
		// send the parameters if needed
		if (arguments != null) {
			xmlProperties.setProperty("arguments", arguments.toDescriptorString(true));
		}

		StringBuilder sb = new StringBuilder();

		try {

			xmlProperties.writeXml(sb);

			// Whatever encoding state UrlCodec had on entry is restored before leaving this block.
			boolean isEncoded = UrlCodec.encodingEnabled;
			if (!isEncoded) {
				UrlCodec.encodingEnabled = true;
			}

			if (!isEncoded) {
				UrlCodec.encodingEnabled = false;
			}

		} catch (RuntimeException e) {
			reportError(task, e.toString());
		}
	}

	/**
	 * report an error message to the task error screen and to the flow monitor
	 * 
	 * @param task
	 * @param errMsg
	 */
	private static void reportError(Task task, String errMsg) {
		// show the error
		ClientManager.displayText(task.getContextTask(), errMsg, false);

		// add the message to the flow monitor
		FlowMonitorQueue.getInstance().addInformation(errMsg);

		Logger.getInstance().writeError(errMsg);
	}

	/*
	 * Do conditional check
	 */
	private boolean conditional() {
		return condition.evaluate();
	}

	private boolean shouldRunNow() {
		// For internal events, codes 1005 and 1006 count as blocking but not non-blocking, so only
		// the direction test applies to them. The other listed codes pass both tests without
		// checks. Event types other than 'I', 'S' and 'U' skip both tests and run whenever the
		// condition holds.
		boolean nonBlockingeEvent = isNonBlocking(context);
		boolean blockingEvent = isBlocking(context);

		FlowDirection rowDir = task.getDirection();
		FlowMode flowMode = task.getFlowMode();
		boolean evaluatedConditional = conditional();

		boolean status = false;

		// The condition is evaluated first. A false condition always means the operation does not
		// run, whatever the direction or flow mode.
		if (evaluatedConditional == true) {
			// When the task is not on a row, the flow is treated as forward, step mode. For
			// example, a FORWARD-only operation still runs, while a FAST-only one does not.
			if (rowDir == FlowDirection.NONE)// not a row
			{
				rowDir = FlowDirection.FORE;
			}
			if (flowMode == FlowMode.NONE)// not a row
			{
				flowMode = FlowMode.STEP;
			}

			// Blocking events filter by the operation's direction: COMBINE always passes, FORWARD
			// needs a forward flow, and BACKWARD needs a backward flow.
			if (blockingEvent)// check the operation direction
			{
				switch (direction) {
				case COMBINE:
					status = true;
					break;
				case FORWARD:
					if (rowDir == FlowDirection.FORE)
						status = true;
					break;
				case BACKWARD:
					if (rowDir == FlowDirection.BACK)
						status = true;
					break;
				}
			} else
				status = true;

			if (status == true) {
				// Non-blocking events filter by the operation's flow mode against the task's mode.
				// An unmatched mode blocks the operation.
				if (nonBlockingeEvent)// check the operation flow mode
				{
					switch (this.flowMode) {
					case COMBINE:
						status = true;
						break;
					case FAST:
						if (flowMode == FlowMode.FAST)
							status = true;
						else
							status = false;
						break;
					case STEP:
						if (flowMode == FlowMode.STEP)
							status = true;
						else
							status = false;
						break;
					default:
						status = false;
					}
				}
			}

		}

		return status;
	}

	/*
	 * Get the "testable" string that represents the operation
	 */
	public final void describe(StringBuilder msg) {

		switch (type) {
		case Operation.OPCODE_VERIFY:
			msg.append("Verify: ");
			if (expression == null) {// this is a message
				msg.append(text + "");
			} else {
				msg.append("Exp #" + expression.getId());
			}
			break;
		case Operation.OPCODE_BLOCK_IF:
			msg.append("Block If");
			break;
		case Operation.OPCODE_BLOCK_END:
			msg.append("End Block");
			break;
		case Operation.OPCODE_BLOCK_LOOP:
			msg.append("Block Loop");
			break;
		case 99:
			msg.append("Run server-side operation");
			break;
		case Operation.OPCODE_CALLTASK:
			msg.append("Call program");
			break;
		case Operation.OPCODE_BLOCK_ELSE:
			msg.append("Block Else");
			break;
		case Operation.OPCODE_RAISE:
			msg.append("Raise Event:");
			// event must have been loaded from an "event" tag for RAISE operations. UPDATE and
			// ASSIGN also expect field and expression to be set.
			event.appendDescription(msg);
			msg.append(" (Wait={ " + (isWaiting() ? "Y" : "N") + "})");
			break;
		case Operation.OPCODE_EXEC:
			msg.append("Invoke OS");
			break;
		case Operation.OPCODE_UPDATE:
			msg.append("Update " + field.getVarName() + " with Exp #" + expression.getId());
			break;
		case Operation.OPCODE_ASSIGN:
			msg.append("Evaluate Exp #" + expression.getId());
			break;
		default:
			msg.append("<<Unknown Operation Code {" + type + "0}>>");
			break;
		}
	}

	/*
	 * Get the arguments from the operation
	 */
	public ArgumentList getArguments() {
		return arguments;
	}

	/*
	 * Get the field from the operation init with parse field in parse
	 * attributes
	 */
	public Field getField() {
		return field;
	}

	/**
	 * get the subform of the control
	 * 
	 * @return
	 */
	public String getSubformControl() {
		return subformControl;
	}

	/**
	 * Get context
	 * 
	 * @param hndlr
	 * @return returns true if eventHandler context is with non-blocking events
	 */
	private boolean isNonBlocking(EventHandler hndlr) {

		boolean nonBlocking = false;
		Event evt = hndlr.getEvent();
		char type = evt.getType();
		switch (type) {
		case 'I':
			int code = evt.getInternalCode();
			switch (code) {
			case 1001:
			case 1002:
			case 1003:
			case 1004:
			case 1005:
			case 1006:
			case 1008:
				nonBlocking = false;
				break;
			default:
				nonBlocking = true;
			}
			break;
		case 'S':
			nonBlocking = true;
			break;
		case 'U':
			nonBlocking = true;
			break;
		}
		return nonBlocking;
	}

	/**
	 * 
	 * @param hndlr
	 * @return returns true if eventHandler context is with Blocking events
	 */
	private boolean isBlocking(EventHandler hndlr) {

		boolean blocking = false;
		Event evt = hndlr.getEvent();
		char type = evt.getType();
		switch (type) {
		case 'I':
			int code = evt.getInternalCode();
			switch (code) {
			case 1001:
			case 1002:
			case 1003:
			case 1004:
			case 1008:
				blocking = false;
				break;
			default:
				blocking = true;
			}
			break;
		case 'S':
			blocking = true;
			break;
		case 'U':
			blocking = true;
			break;
		}
		return blocking;
	}

	/**
	 * check if the operation is calling a main program or a subtask
	 * 
	 * @return
	 */
	public boolean isProgramCall() {
		return ((this.getType() == Operation.OPCODE_CALLTASK) && ((this.getCallMode() == CallOperationMode.PROGRAM) || (this.getCallMode() == CallOperationMode.SUB_TASK)));
	}

	/**
	 * Maps the button-set letter to its message box code. For example, 'Y' gives 3. Unknown
	 * letters give 0.
	 */
	public static int charToCode(char command) {
		int code = 0;
		switch (command) {
		case 'K':
			code = 1;
			break;
		case 'A':
			code = 2;
			break;
		case 'Y':
			code = 3;
			break;
		case 'N':
			code = 4;
			break;
		case 'R':
			code = 5;
			break;
		default:
			break;
		}
		return code;
	}

	/**
	 * Map a major message code for the message box type to it's proper flag
	 * value in the Message Box's attributes field.
	 * 
	 * @param code
	 *            The message type code
	 */
	public static int codeToFlag(int code) {
		// Only codes 2 and 3 set a default-button flag (256 and 512). All other codes, including
		// 1, add nothing.
		int flag = 0;
		switch (code) {
		case 2:
			flag = 256;
			break;
		case 3:
			flag = 512;
			break;
		}
		return flag;
	}

	/**
	 * Map a major message code for the message box image to it's proper flag
	 * value in the Message Box's attributes field.
	 * 
	 * @param command
	 *            The message image code
	 */
	public static int charToFlag(char command) {
		int flag = 0;
		switch (command) {
		case 'E':
			flag = 48;
			break;
		case 'Q':
			flag = 32;
			break;
		case 'I':
			flag = 64;
			break;
		case 'C':
			flag = 16;
			break;
		}
		return flag;
	}

	/*
	 * Display message box for verify type of operation
	 */
	private boolean showMessage() {
		// Both error ('E') and retry ('R') modes make this method return true, which runOperation
		// passes back as handled.
		boolean isError = mode == 'E' ||
			mode == 'R';
		String tempMsgText;
		String tempTitle;
		if (expression == null) {
			tempMsgText = text;
		} else {
			// Message and title expressions are evaluated as Unicode strings of at most 255
			// characters. Trailing spaces are trimmed below, and null becomes an empty string.
			tempMsgText = expression.evaluateString(FieldType.UNICODE, 255);
		}

		if (titleExpression == null) {
			tempTitle = title;
		} else {
			tempTitle = titleExpression.evaluateString(FieldType.UNICODE, 255);
		}

		String msgText = (tempMsgText == null ? "" : StringUtils2.trimTrailingSpaces(tempMsgText));
		String messageText = (tempTitle == null ? "" : StringUtils2.trimTrailingSpaces(tempTitle));
		if (errorLogAppend) {
			String programName = ClientContext.getInstance().getProgramDescription();
			if (programName == null) {
				programName = ClientContext.getInstance().getProgramName();
			}

			Logger.getInstance().writeError(msgText + ", program : " + programName);
		}

		// show the message
		if (display == 'S') {
			if (!TextUtils.isEmpty(msgText)) {

				FlowMonitorQueue.getInstance().addInfo(msgText);

				boolean offlineExec = ClientContext.isOffline();
				ClientManager.displayText(task.getContextTask(), msgText, offlineExec);
			}
		} else {
			if (!TextUtils.isEmpty(msgText)) {
				msgText = ClientContext.getInstance().getLanguageData().translate(msgText);
				messageText = ClientContext.getInstance().getLanguageData().translate(messageText);
				int buttonIndex;
				if (defaultButtonExpression == null) {
					buttonIndex = defaultButton;
				} else {
					buttonIndex = defaultButtonExpression.evaluateResult(FieldType.NUMERIC).getNumericValue().toInteger();
				}
				// The flags are combined by bitwise OR. For example, image 'E' (48), buttons 'Y'
				// (3) and default button 2 (256) give 307.
				int flags = charToFlag(image) | charToCode(buttons) | codeToFlag(buttonIndex);

				// the title may be given in the message text, after a '|'
				if (TextWidthUtils.isTitleSeparatorEnabled()) {
					// The first '|' splits the text. For example, "Saved|Info" shows "Saved" with
					// the title "Info", replacing any title from the title attributes.
					int spliterIndex = msgText.indexOf('|');

					if (spliterIndex >= 0 && spliterIndex < msgText.length()) {
						messageText = msgText.substring(spliterIndex + 1);
						msgText = msgText.substring(0, spliterIndex);
					}
				}

				GridForm gridForm = null;
				// The top-most form of the context task is used unless its MGData is aborting. In
				// that case the current task's form is used instead, which may also be null.
				if (!task.getContextTask().getMGData().isAborting())
					gridForm = (GridForm) task.getContextTask().getTopMostForm();
				if (gridForm == null && ClientContext.getInstance().getCurrentTask() != null)
					gridForm = (GridForm) ClientContext.getInstance().getCurrentTask().getTopMostForm();
				int answer = GuiCommands.showMessageBox(gridForm, messageText, msgText, flags
						);
				updateField(answer, returnValue); // update return value (or do nothing
				// if returnValue is null)
			}
		}

		// An error message clears any pending retry and resets the retry direction to forward.
		if ((mode == 'E') && (task.getRetryIndex() > -1)) {
			task.setRetryIndex(-1);
			task.setRetryDirection(FlowDirection.FORE);
		}
		if (mode == 'R') {
			// A retry message records where to restart in the chain and flips the retry direction.
			// It also reverses the task direction, and a NONE direction counts as forward, so it
			// becomes BACK.
			int newTaskIndex = context.getChain().getOperationIndex(serverId, 0);

			task.setRetryIndex(newTaskIndex);
			FlowDirection temptalDirection = task.getRetryDirection();
			task.setRetryDirection((temptalDirection == FlowDirection.FORE) ? FlowDirection.BACK
					: FlowDirection.FORE);

			FlowDirection tempRecordDirection = task.getDirection();
			task.setDirection(FlowDirection.NONE);

			task.setDirection(((tempRecordDirection == FlowDirection.FORE) || (tempRecordDirection == FlowDirection.NONE)) ?
					FlowDirection.BACK : FlowDirection.FORE);
		}
		return isError ? true : false;
	}

	/**
	 * Helper method to update the field based on the message box's result
	 * flag.
	 * 
	 * @param messageFlagResult
	 *            The result value returned from the msg box call.
	 */
	public static void updateField(int messageFlagResult, Field returnValue) {
		if (returnValue != null) {
			
			// The box's int result is stored as a packed decimal in hex form. The same encoding is
			// used for OS return codes in evaluateExpression.
			PackedDecimal decimal = new PackedDecimal();
			decimal.setInt(messageFlagResult);
			String decVal = decimal.toHex();
			returnValue.setValueShort(decVal, false, true, true, false);
			returnValue.refreshLinked();
		}
	}

	/*
	 * Assign value to the field in the operation
	 */
	private void assignField() {
		if (field != null) {
			String newVal = expression.evaluateString(field.getType(), field.getSize());
			boolean blankValue = newVal == null;
			field.setValueShort(newVal, blankValue, true, true, false);
			field.refreshLinked();
		} else {
			// Without a target field, the expression is still evaluated for its side effects, and
			// the result is discarded.
			expression.evaluateString(FieldType.BOOLEAN, 0);
		}
	}

	/*
	 * Update the field with the value of the expression
	 */
	private void updateFieldValue(Task callerTask) {
		String newVal;
		FlowMonitorQueue flowMonitor = FlowMonitorQueue.getInstance();

		flowMonitor.addUpdate(0);

		// Check requirements
		if (!field.isVirtual() && (this.task.getMode() != 'C')) {
			if (!invokeCallback(callerTask))
				return;
		}


		FieldType t = field.getType();

		if (interactive) {
			// Interactive updates of link fields are carried out by the server instead of locally.
			if (field.isLinkFld()) {
				dispatchOperation(callerTask);
				return;
			} else {
				// extract the oldvalue.
				PackedDecimal oldPackedDecimal = null;
				Field curdbh = field;
				String dbhBuf = curdbh.getDbValue(true);
				if (dbhBuf != null) {
					oldPackedDecimal = new PackedDecimal(dbhBuf); // set old value
				}

				String picBuf;
				if (this.task.getMode() != 'C') {

					// The expression is evaluated against old values to find what this update
					// added before. For example, with a stored value of 100, an old result of 30
					// and a new result of 45, the field becomes 100 - 30 + 45 = 115.
					this.task.setUseOldValues(true);

					if (curdbh.isValueComputed() == true) {
						picBuf = curdbh.getValue(); // use the computed value, don't calculate again
					} else {
						picBuf = expression.evaluateString(t,
								field.getSize()); // else get the
						// expression value
					}
					this.task.setUseOldValues(false);

					// remove the old value
					oldPackedDecimal = PackedDecimal.subtract(oldPackedDecimal, new PackedDecimal(picBuf));
				}
				PackedDecimal newPackedDecimal = null;
				// In delete mode ('D') only the old contribution is removed, giving 100 - 30 = 70
				// in the example above. In create mode nothing is subtracted.
				if (this.task.getMode() != 'D') {
					// build the new value
					picBuf = expression.evaluateString(t,
							field.getSize());
					if (picBuf != null) {
						newPackedDecimal = new PackedDecimal(picBuf);
						newPackedDecimal = PackedDecimal.add(oldPackedDecimal, newPackedDecimal);
					}
				} else {
					newPackedDecimal = oldPackedDecimal;
				}
				// If no packed value could be built, the field keeps its current value.
				if (newPackedDecimal != null) {
					newVal = newPackedDecimal.toHex();
				} else {
					newVal = curdbh.getValue();
				}
			}
		} else {
			newVal = expression.evaluateString(t, field.getSize());
		}
		
		if (t ==
			FieldType.BLOB_VECTOR && 
			newVal != null) {
			// A vector result is fitted to the field's cell type. If the blob types are
			// incompatible, the value becomes null and the field is set blank.
			newVal = updateVectorField(field,
					newVal);
		}

		boolean isCurrRecord = true;

		Task tsk = (Task) field.getTask();

		if (tsk != task) {
			isCurrRecord = false;
		}

		boolean blankValue = newVal == null;
		// The change is marked as modified when the field belongs to another task or when undo is
		// off. Only then is isModif passed as true.
		boolean isModif = !isCurrRecord || !undo ? true : false;
		field.setValueShort(newVal, blankValue, true, isModif, false);

		// Remove all link flags
		if (!undo) {
			// With undo off, the link flags are cleared so that this change is kept. Either way,
			// the link is marked changed and linked controls are refreshed.
			field.clearLinkFlags();
		}
		field.markLinkChanged();
		field.refreshLinked();
		flowMonitor.addUpdate(1);
	}

	private boolean invokeCallback(Task callerTask) {
		// This needs the server command built from "serverid". The command runs synchronously and
		// only its success is returned.
		ExecOperCommand execOper = ObjectUtils.tryCast(ExecOperCommand.class, this.serverOperation);
		execOper.setOperOptions(this);
		execOper.setTask(callerTask);

		boolean result = getTask().getCommandsProcessor().execute(serverOperation).isSuccess();
		return result;
	}

	/**
	 * update a BLOB field of a VECTOR type based on the source value.
	 * 
	 * @param myField
	 * @param newVal
	 * @return the string value.
	 */
	public static String updateVectorField(Field myField, String newVal) {
		try {
			if (myField.getType() != FieldType.BLOB_VECTOR) {
				throw new Exception("in operUpdateVectors " + myField.getName()
						+ " is not of type vector");
			}

			String resVal = null;

			// Check the BLOB type of the result vs. the field
			if (TypeCompat.areCompatible(VectorType.getBlobType(newVal),
					myField.getVectorCellType())) {
				// Adjust src vector to fit in field
				VectorType newVal1 = new VectorType(newVal);
				newVal1.adjustToFit(myField);
				resVal = newVal1.toString();
			}
			return resVal;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Do the evaluation
	 */
	private void evaluateExpression() {
		String res;
		if (expression == null) {
			res = text;
		} else {
			// The command text is evaluated as an alpha string of at most 2048 characters, and
			// logical names are resolved before launching.
			res = expression.evaluateString(FieldType.ALPHA, 2048);
		}

		res = ClientContext.getInstance().getEnvironment().resolveLogicalNames(res);

		// launch the command; an error description is returned in ref
		Ref<String> ref = new Ref<String>(null);
		boolean wait = waitFlag.evaluate();
		// The "print:" prefix is matched case-insensitively; a print command is not launched.
		if (res.toLowerCase().startsWith("print:")) {
			printDocument(res);
		} else {
			int retCode = IntentLauncher.launch(res, wait, showMode, ref);
			String errorOccurred = ref.value;
			if (errorOccurred != null) {
				ClientManager.displayText(task.getContextTask(), errorOccurred, false);

				// add the message to the flow monitor
				FlowMonitorQueue.getInstance().addInformation(errorOccurred);

				Logger.getInstance().writeError(errorOccurred);
			}

			if (field != null) {
				// store the return code in the field
				PackedDecimal decimal = new PackedDecimal();
				decimal.setInt(retCode);
				String decVal = decimal.toHex();
				field.setValueShort(decVal, false, true, true, false);
				field.refreshLinked();
			}
		}
	}

	private void printDocument(String filePath) {

		Intent intent = new Intent(CoreApplication.getInstance().currentActivity, GCPrintDialog.class);

		// The "print:" prefix is dropped and the rest is resolved as a cache path. Nothing is
		// shown if that file does not exist.
		filePath = filePath.substring("print:".length());
		filePath = CacheFiles.resolveCachePath(filePath);

		if (FileUtils.fileOrDirectoryExists(filePath)) {

			intent.setDataAndType(CoreApplication.getInstance().getUriFromFileProvider(intent, new File(filePath)), "application/pdf");
			intent.putExtra("title", "Google Cloud Print - XPA");
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			CoreApplication.getInstance().currentActivity.startActivity(intent);
		}

	}

	/**
	 * Do the operation of the raise event
	 * 
	 * @param isRow
	 */
	private void raiseEvent(Task callerTask, boolean isRow) {
		// The stored event is copied, so per-raise settings such as sync, arguments and parent
		// task never change the parsed template.
		Event2 evt = event.replicate();
		evt.resetState();

		boolean wait = isWaiting();
		evt.setSync(wait);

		// reset the parent task
		evt.setParentTask((Task) null);

		// A waited event is handled right away and the event queue is processed before returning.
		// The event shares this operation's argument list.
		if (wait) {
			// set event's linked control to this.task's control
			evt.setControl(this.task.getFocusedControl());
			evt.setArguments(arguments);

			if (evt.getTask().isCallerRequired()) {
				evt.setParentTask(callerTask);
			}

			ClientContext.getInstance().getEventsManager().setOperationInfo(this.task.getTaskTag(), "" + context.getId(), serverId);
			ClientContext.getInstance().getEventsManager().handleEvent(evt, isRow);

			ClientContext.getInstance().getEventsManager().processEvents();
		} else {
			// wait=no: queue the event with a copy of the arguments
			ArgumentList evtArgs = new ArgumentList(this.arguments);
			evt.setArguments(evtArgs);
			evt.setCallerTask((Task) null);
			ClientContext.getInstance().getEventsManager().addToQueue(evt);
		}
	}

	/**
	 * Dispatch the call operation
	 */
	private void runCalled(Task callerTask) {
		// a program called by its public name runs only when the user's execution right allows it
		if (isByName()) {
			((ExecOperCommand) serverOperation).setOperOptions(this);
			com.torrazo.richclient.task.Task called = new TaskFactory().createCommand(serverOperation);
			called.execute();
			if (!called.hasCommand())
				return;
		}
		dispatchOperation(callerTask);
	}

	/**
	 * Dispatch an operation
	 * 
	 * @param callerTask
	 */
	public final void dispatchOperation(Task callerTask) {

		ExecOperCommand execOper = (ExecOperCommand) serverOperation;

		GeneralUtils.assertTrue(execOper != null);

		// The caller task is attached only when this task requires a caller. The command is then
		// run through the task's commands table.
		if (this.task.isCallerRequired()) {
			execOper.setTask(callerTask);
		} else {
			execOper.setTask((Task) null);
		}

		execOper.initOperation(ClientContext.getInstance().getEventsManager().getExecStack());

		execOper.setOperOptions(this);

		ClientContext.getInstance().execute(this.task.getMGData().getCommandsTable(), serverOperation, null, callerTask);
	}

	/**
	 * Get end index
	 */
	public final int getEndIndex() {
		return endIndex;
	}

	/**
	 * Set end index
	 */
	protected final void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	/*
	 * Get the close index (Content depends on the type)
	 */
	public final int getCloseIndex() {
		return closeIndex;
	}

	/*
	 * Set the close () index
	 */
	protected final void setCloseIndex(int closeIndex) {
		this.closeIndex = closeIndex;
	}

	public final int getServerId() {
		return serverId;
	}

	public final int getType() {
		return type;
	}

	public final String getTaskName() {

		return task.getTaskTag();
	}

	public final String getContextId() {

		return "" + context.getId();
	}

	public final boolean isExecOnServer() {

		return execOnServer;
	}

	/**
	 * The operation code, as getType gives it; block operations compare it with the OPCODE_BLOCK_xxx
	 * codes.
	 */
	public final int getCode() {
		return type;
	}

	/**
	 * The operation code, as getType gives it.
	 */
	public final int getOperation() {
		return type;
	}

	/**
	 * The level of an operation in its handler is its server id: an operation with a lower level
	 * runs before one with a higher level, and a resumed handler skips the operations below the
	 * level it resumes at.
	 */
	public final int getLevel() {
		return serverId;
	}

	/**
	 * @return the index, in the handler's chain, of the end of the block this operation opens
	 */
	public final int getBlockEnd() {
		return endIndex;
	}

	/**
	 * @return the index, in the handler's chain, of the next branch of the block (the else branch
	 *         of an if, the end of a loop's body)
	 */
	public final int getNextBlock() {
		return closeIndex;
	}

	/**
	 * A block operation that the server runs is run once, and the server's execution stack tells
	 * where to resume; a block run on the client is evaluated each time.
	 */
	public final boolean isSingleRun() {
		return execOnServer;
	}

	/**
	 * Evaluates the operation, e.g. the condition of a block operation, and runs it when it holds.
	 *
	 * @return true when the operation ran
	 */
	public final boolean execute(boolean isRow) {
		return runOperation(isRow);
	}

	/**
	 * Sets the task the operation runs for; null makes the operation resolve it again.
	 */
	public final void setTask(Task task) {
		this.task = task;
	}

	/**
	 * @return the arguments the operation passes to the program it calls
	 */
	public final ArgumentList getBindings() {
		return arguments;
	}

	/**
	 * @return true when the called program is given by its public name
	 */
	public final boolean isByName() {
		return publicName != null && publicName.length() > 0;
	}

	/**
	 * @return the public name of the called program
	 */
	public final String getFormName() {
		return publicName;
	}

	/**
	 * @return the description of the called program, which lists the tags it is opened with
	 */
	public final String getTagList() {
		return programDescription;
	}

	/**
	 * @return the definition id of the called program
	 */
	public final TaskId getTaskId() {
		return operationResult;
	}

	/**
	 * @return the definition id in whose context the called program runs
	 */
	public final TaskId getExecutionContext() {
		return operationResult;
	}

	private boolean proceed() {
		return true;
	}

	private boolean finish() {
		return true;
	}

	private String extractCachePath(String assemblyURLString,
									boolean isGuiThread) {
		if (assemblyURLString != null && assemblyURLString.length() != 0) {
			String cacheDLLSearchString = "CACHE=";
			int indexOfCache = assemblyURLString.indexOf(cacheDLLSearchString);
			// "CACHE=" must appear after the start of the URL. Otherwise, including when it is at
			// index 0, an exception is thrown. For example, "x?CACHE=lib.dll" gives "lib".
			if (indexOfCache > 0) {
				String templateDLLURL = assemblyURLString
						.substring(indexOfCache
								+ cacheDLLSearchString.length());
				int dllIndex = templateDLLURL.indexOf(".dll");
				templateDLLURL = templateDLLURL.substring(0, dllIndex)
						+ templateDLLURL.substring(templateDLLURL.length()
						+ dllIndex - dllIndex);

				return templateDLLURL;
			}
			throw new RuntimeException(String.format(
					"Invalid AssemblyURL %s",
					assemblyURLString));
		}
		return null;
	}

	/***
	 * The assembly content is not verified on this client
	 * 
	 * @param assemblyBytes
	 * @param isGuiThread
	 */
	private void verifyAssemblyContent(String assemblyBytes,
									   boolean isGuiThread) {
		if (assemblyBytes != null) {
			if (assemblyBytes.length() > 0) {

			}
		}
	}

	private void validateMethod() {
		if (assemblyName == null || methodName == null) {
		}
	}

	/**
	 * Throws the Throwable unchecked by erasure of T. The RuntimeException return type only lets
	 * callers write "throw rethrow(e)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static enum OperDirection {
		COMBINE('C'),
		FORWARD('F'),
		BACKWARD('B');

		/**
		 * codeMap has no initializer, so the entries put by the constructors stay in it. getTable
		 * creates it on first use because the constants are built before any other static setup.
		 */
		private static SparseArray<OperDirection> codeMap;

		private static SparseArray<OperDirection> getTable() {
			if (codeMap == null) {
				synchronized (OperDirection.class) {
					if (codeMap == null) {
						codeMap = new SparseArray<OperDirection>();
					}
				}
			}
			return codeMap;
		}

		/**
		 * Return the direction with the matching code.
		 * 
		 * @param code the matching code
		 * @return The direction represented by the code.
		 */
		public static OperDirection fromCode(int code) {
			// The code is the character's value, for example 'F' (70) gives FORWARD. An unknown
			// code returns null.
			return getTable().get(code);
		}

		/**
		 * Code representing the direction.
		 */
		private int code;

		/**
		 * The constructor. Save the given code in the object.
		 * 
		 * @param code the direction code.
		 */
		OperDirection(int code) {
			this.code = code;
			getTable().put(code, this);
		}
	;
	}

	private static enum OperFlowMode {
		COMBINE('B'),
		FAST('F'),
		STEP('S');

		private static SparseArray<OperFlowMode> codeMap;

		private static SparseArray<OperFlowMode> getTable() {
			if (codeMap == null) {
				synchronized (OperFlowMode.class) {
					if (codeMap == null) {
						codeMap = new SparseArray<OperFlowMode>();
					}
				}
			}
			return codeMap;
		}

		/**
		 * Return the flow mode with the matching code.
		 * 
		 * @param code the matching code
		 * @return The flow mode represented by the code.
		 */
		public static OperFlowMode fromCode(int code) {
			// The code is the character's value, for example 'B' (66) gives COMBINE. An unknown
			// code returns null.
			return getTable().get(code);
		}

		/**
		 * Code representing the Flow mode.
		 */
		private int code;

		/**
		 * The constructor. Save the given code in the object.
		 * 
		 * @param code the flow mode code.
		 */
		OperFlowMode(int code) {
			this.code = code;
			getTable().put(code, this);
		}
	;
	}
}
