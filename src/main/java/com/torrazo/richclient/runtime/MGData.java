/*
 * Holds one window's task list, its outgoing commands table and the state of its reply processing.
 * fillData walks a reply element by element, loading tasks and data views at once but buffering
 * tree elements and client-targeted commands. executeServerCommands must follow it: it first feeds
 * the buffered trees to their controls, then runs the commands and routes any result to the
 * waiting task's expression. close deactivates active tasks and empties the commands table once;
 * abort also removes the window from MGDataManager. Focus is tracked both here and in the
 * ClientContext singleton.
 */
package com.torrazo.richclient.runtime;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.CommandsTable;
import com.torrazo.richclient.EditState;
import com.torrazo.richclient.argument.ArgumentValue;
import com.torrazo.richclient.argument.ExecutionArgs;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.command2.CommandParser;
import com.torrazo.richclient.commands.ClientTargetedCommand;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.control.TreeXmlHandler;
import com.torrazo.richclient.events.EventHandler;
import com.torrazo.richclient.expression.Expression;
import com.torrazo.richclient.local.ClientServices;
import com.torrazo.richclient.monitor.FlowMonitorQueue;
import com.torrazo.richclient.session.ServerSession;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.util.Logger;
import com.torrazo.xml.XmlTokenizer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The data of one window (MG data): its tasks, the window that opened it,
 * the commands that go to the server for its tasks and its open/close state.
 */
public class MGData {
	/**
	 * This field is not final, so setId can renumber the window after it was built.
	 */
	private int id;
	private final MGData parent;
	private final boolean modal;
	private final boolean waitForInput;
	private final TaskList tasks = new TaskList();
	private final CommandsTable commandsTable = new CommandsTable();
	// the tree elements of the last reply, read once its tasks are in place
	private final ArrayList<String> trees = new ArrayList<String>();
	private final EditState editState = new EditState();
	private final RunState runState = new RunState();
	private RecordState recordState;
	/**
	 * Filled by fillData and drained by executeServerCommands; anything not executed before the
	 * next fillData is dropped.
	 */
	private final ArrayList<ClientTargetedCommand> serverCommands = new ArrayList<ClientTargetedCommand>();
	private boolean closed;
	/**
	 * True only while abort runs, even when it fails.
	 */
	private boolean aborting;
	private boolean aborted;
	private boolean loaded;

	public MGData(int id, MGData parent, boolean modal) {
		this(id, parent, modal, false);
	}

	public MGData(int id, MGData parent, boolean modal, boolean waitForInput) {
		this.id = id;
		this.parent = parent;
		this.modal = modal;
		this.waitForInput = waitForInput;
	}

	public final int getId() {
		return id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final MGData getParent() {
		return parent;
	}

	public final boolean isModal() {
		return modal;
	}

	public final boolean isWaitForInput() {
		return waitForInput;
	}

	// ------------------------------------------------------------ tasks

	public final TaskList getTasks() {
		return tasks;
	}

	/** adds a task to the window, once */
	public final void addTask(Task task) {
		// The check is by identity: the same instance is never added twice, but two distinct equal
		// tasks both are.
		if (!containsTask(task))
			tasks.addTask(task);
	}

	public final boolean containsTask(Task task) {
		for (int i = 0; i < tasks.getTaskCount(); i++) {
			if (tasks.getTask(i) == task)
				return true;
		}
		return false;
	}

	public final void removeTask(Task task) {
		tasks.removeTask(task);
	}

	public final Task getTaskAt(int idx) {
		return tasks.getTask(idx);
	}

	public final Task getTask(int idx) {
		return tasks.getTask(idx);
	}

	public final int getTaskCount() {
		return tasks.getTaskCount();
	}

	public final int getTasksCount() {
		return tasks.getTaskCount();
	}

	public final boolean isEmpty() {
		return tasks.getTaskCount() == 0;
	}

	/** the first task loaded into this window: the one that opened it */
	public final Task getFirstTask() {
		return tasks.getTask(0);
	}

	/** the root of the window's task tree: the first task without a parent in this window */
	public final Task getMainTask() {
		for (int i = 0; i < tasks.getTaskCount(); i++) {
			Task task = tasks.getTask(i);
			// A task whose parent lives in another window also counts as a root, so a window
			// opened from another window's task still finds its main task.
			if (task != null && (task.getParentTask() == null || task.getParentTask().getMGData() != this))
				return task;
		}
		return null;
	}

	/** the task of this window that has the focus, else the main task */
	public final Task getCurrentTask() {
		Task focused = ClientContext.getInstance().getLastFocusedTask();
		// The focused task counts only when it belongs to this window; otherwise the main task is
		// returned, which may be null.
		if (focused != null && focused.getMGData() == this)
			return focused;
		return getMainTask();
	}

	public final Task findTaskByName(String name) {
		return tasks.findTaskByName(name);
	}

	/** the task at the given index of the window's task list */
	public final Task getTaskById(int idx) {
		return tasks.getTask(idx);
	}

	public final Task getTaskById(String taskId) {
		return tasks.findTaskByName(taskId);
	}

	/** the task that belongs to the given component (control index) */
	public final Task findTaskByIndex(int ctlIdx) {
		for (int i = 0; i < tasks.getTaskCount(); i++) {
			Task task = tasks.getTask(i);
			// The first task with the control index wins, and null is returned when none has it.
			if (task != null && task.getCtlIdx() == ctlIdx)
				return task;
		}
		return null;
	}

	public final boolean hasActiveTask() {
		for (int i = 0; i < tasks.getTaskCount(); i++) {
			Task task = tasks.getTask(i);
			if (task != null && task.isActive())
				return true;
		}
		return false;
	}

	// ------------------------------------------------------------ commands

	public final CommandsTable getCommandsTable() {
		return commandsTable;
	}

	public final CommandsTable getCommandQueue() {
		return commandsTable;
	}

	public final EditState getEditState() {
		return editState;
	}

	public final RunState getRunState() {
		return runState;
	}

	public final RecordState getRecordState() {
		return recordState;
	}

	/** keeps the record ids of a subform holder before and after a task is loaded into it */
	public final void updateRecords(ArrayList<Integer> before, ArrayList<Integer> after) {
		// Each call replaces the whole state with copies of the lists' elements. A null list
		// leaves its side empty, and later changes to the caller's lists do not show here.
		RecordState state = new RecordState();
		if (before != null)
			state.previous.addAll(before);
		if (after != null)
			state.records.addAll(after);
		recordState = state;
	}

	// ------------------------------------------------------------ state

	public final boolean isClosed() {
		return closed;
	}

	public final boolean isAborting() {
		return aborting;
	}

	public final boolean isAborted() {
		return aborted;
	}

	public final boolean isLoaded() {
		return loaded;
	}

	/** prepares a window that was created for an open-window command */
	public final void initialize() {
		// Resets every flag and drops both the pending server commands and the queued outgoing
		// commands; the task list and the buffered trees are left as they are.
		closed = false;
		aborting = false;
		aborted = false;
		loaded = false;
		serverCommands.clear();
		commandsTable.clear();
	}

	/** closes the window: its tasks stop and it sends nothing more to the server */
	public final void close() {
		// A second call returns here, so tasks are deactivated only once.
		if (closed)
			return;
		closed = true;
		// Tasks are deactivated from the last in the list to the first.
		for (int i = tasks.getTaskCount() - 1; i >= 0; i--) {
			Task task = tasks.getTask(i);
			if (task != null && task.isActive())
				task.deactivate();
		}
		// Outgoing commands are dropped, so nothing queued for this window is sent after it
		// closes.
		commandsTable.clear();
	}

	/** aborts the window: it is closed and removed from the MGData manager */
	public final void abort() {
		aborting = true;
		try {
			close();
			MGDataManager manager = MGDataManager.getInstance();
			int index = manager.indexOfData(this);
			// A window the manager does not hold is not deleted, yet it still counts as aborted.
			if (index >= 0)
				manager.deleteData(index);
			aborted = true;
		} catch (Exception e) {
			// A failure is logged and swallowed; aborted then stays false, while aborting is still
			// reset below.
			Logger.getInstance().writeExceptionToLog(e);
		} finally {
			aborting = false;
		}
	}

	// ------------------------------------------------------------ XML

	/** appends the XML of the window's tasks and commands to the request */
	public final void appendTo(StringBuilder xml, boolean closedTasks) {
		// With closedTasks set, only the commands are written, not the tasks.
		if (!closedTasks)
			tasks.appendTasks(xml);
		commandsTable.appendXml(xml);
	}

	/**
	 * reads the MGDATA reply at the position of the context's parser: the
	 * environment and language tables, the tasks with their forms, the data
	 * views and the commands of the server; the commands are kept until
	 * executeServerCommands
	 */
	public final void fillData() {
		XmlTokenizer parser = ClientContext.getParser();
		// The parser is registered as the resource provider before any element is read.
		ClientManager.setResourceProvider(parser);
		// Commands left over from an earlier reply are discarded, but buffered trees are not.
		serverCommands.clear();

		String tagName;
		// The loop ends when the parser has no further tag.
		while ((tagName = parser.getTagName()) != null) {
			int before = parser.getPosition();
			readTag(parser, tagName);
			// a part that its reader did not move past is skipped
			if (parser.getPosition() <= before)
				skipElement(parser, tagName.startsWith("/") ? tagName.substring(1) : tagName);
		}
		// the reply of a local start has no data views (the stored reply is kept without them):
		// the tasks read their records from their local data sources
		if (ClientLauncher.getMode() == ClientLauncher.ClientMode.LOCAL)
			for (int i = 0; i < getTaskCount(); i++)
				if (((DataView) getTask(i).getDataView()).getRowCount() == 0)
					getTask(i).getTaskContext().getDcView().fetchLocalRecords();
		// This is set only after the whole reply and any local fetch are done, so isLoaded is
		// false while the reply is being read.
		loaded = true;
	}

	private void readTag(XmlTokenizer parser, String tagName) {
		ClientContext context = ClientContext.getInstance();
		if (tagName.equals("xml") || tagName.equals("/xml")) {
			parser.skipTag();
		} else if (tagName.equals("env")) {
			context.getEnvironment().fillData();
		} else if (tagName.equals("language")) {
			context.getLanguageData().init();
		} else if (tagName.equals("task")) {
			// Tasks are loaded with the launch arguments kept in the client context.
			tasks.loadTasks(this, context.getLaunchArgs());
		} else if (tagName.equals("dataview")) {
			readDataView(parser);
		} else if (tagName.equals("tree")) {
			readTree(parser);
		} else if (tagName.equals("command")) {
			Object command = new CommandParser().fillData();
			// A parsed command of any other type is dropped.
			if (command instanceof ClientTargetedCommand)
				serverCommands.add((ClientTargetedCommand) command);
		} else if (tagName.equals("taskDefinitionId")) {
			ClientLauncher.getClient().parseResponse(parser);
		} else if (tagName.equals("Databases")) {
			ClientServices.getInstance().getDatabaseConfig().load();
		} else if (tagName.equals("databaseUrl")) {
			ClientServices.getInstance().getDatabaseConfig().readDatabaseUrl();
		} else if (tagName.equals("DBHS")) {
			context.getDataCache().getDbhLoader().load();
		} else if (tagName.equals("taskDefinitionIdsUrl")) {
			context.getDataCache().getTaskInfoCache().loadDefinitionIds(tagName);
		} else if (tagName.equals("userRights")) {
			context.getExecutionRights().parse(parser.readElementBody());
		} else if (tagName.equals("flwmtr_config")) {
			FlowMonitorQueue.getInstance().fillData();
		} else if (tagName.equals("ColorTblurl") || tagName.equals("fontTblurl") || tagName.equals("kbdmapurl")
				|| tagName.equals("envparamurl")) {
			context.getEnvironment().loadUrlTable(tagName);
		} else if (tagName.startsWith("/")) {
			parser.skipTag();
		} else {
			skipElement(parser, tagName);
		}
	}

	/** reads a dataview element into the data view of the task that its taskid attribute names */
	private void readDataView(XmlTokenizer parser) {
		// The taskid attribute is read straight from the raw XML between the parser's position and
		// the next '>'.
		String xml = parser.getXml();
		int tagEnd = xml.indexOf('>', parser.getPosition());
		String tag = tagEnd < 0 ? "" : xml.substring(parser.getPosition(), tagEnd);
		String taskId = null;
		// The text after "dataview" is split at quote marks and read as name and value pairs. For
		// example, taskid="7" gives the name taskid, once '=' and spaces are removed, and the
		// value 7.
		ArrayList<String> tokens = XmlTokenizer.getTokens(tag.substring(Math.max(0, tag.indexOf("dataview") + "dataview".length())), "\"");
		for (int i = 0; i + 1 < tokens.size(); i += 2) {
			if (tokens.get(i).trim().replace("=", "").equals("taskid")) {
				taskId = tokens.get(i + 1);
				break;
			}
		}
		Task task = taskId != null ? getTaskById(taskId) : null;
		// The window's own tasks are searched first, then every window through MGDataManager.
		if (task == null && taskId != null)
			task = MGDataManager.getInstance().getTaskById(taskId);
		// A dataview for a task that is unknown, or that has no data view, is logged and skipped
		// with its body.
		if (task == null || task.getDataView() == null) {
			Logger.getInstance().writeErrorToLog("MGData: dataview for an unknown task " + taskId);
			skipElement(parser, "dataview");
			return;
		}
		((DataView) task.getDataView()).parseDataView();
	}

	/**
	 * keeps a tree element (the nodes of the tree control of the task that its taskid attribute
	 * names) until the reply's tasks are in place
	 */
	private void readTree(XmlTokenizer parser) {
		String xml = parser.getXml();
		String closing = "</tree>";
		// Three ends are possible: past "</tree>" for a full element; past '>' for a self-closing
		// tag or one with no closing tag; or the end of the text when no '>' follows.
		int tagEnd = xml.indexOf('>', parser.getPosition());
		// The tagEnd > 0 check keeps charAt away from index -1.
		int close = tagEnd > 0 && xml.charAt(tagEnd - 1) != '/' ? xml.indexOf(closing, tagEnd) : -1;
		int end = close >= 0 ? close + closing.length() : tagEnd < 0 ? xml.length() : tagEnd + 1;
		// The raw element text is kept and the parser is moved past it, so TreeXmlHandler can read
		// the tree only after the tasks exist.
		trees.add(xml.substring(parser.getPosition(), end));
		parser.setPosition(end);
	}

	/** moves the parser past the element at its position, with the element's body */
	private static void skipElement(XmlTokenizer parser, String tagName) {
		String xml = parser.getXml();
		int start = parser.getPosition();
		int tagEnd = xml.indexOf('>', start);
		if (tagEnd < 0) {
			parser.setPosition(xml.length());
			return;
		}
		// A self-closing tag such as <x/> has no body, so the parser stops just past it.
		if (xml.charAt(tagEnd - 1) == '/') {
			parser.setPosition(tagEnd + 1);
			return;
		}
		String closing = "</" + tagName + ">";
		int close = xml.indexOf(closing, tagEnd);
		// When no closing tag follows, only the opening tag is passed over.
		parser.setPosition(close < 0 ? tagEnd + 1 : close + closing.length());
	}

	/** carries out the commands that the server sent with the last reply, after its trees took their nodes */
	public final void executeServerCommands() {
		// the trees of the reply get their nodes first (TreeXmlHandler finds their tasks now),
		// and their controls show them
		for (String tree : trees) {
			// Trees go in as UTF-8 bytes, and the GUI commands they create are flushed after each
			// tree.
			new TreeXmlHandler().parse(tree.getBytes(StandardCharsets.UTF_8));
			GuiCommands.flush();
		}
		trees.clear();
		// The loop runs over a copy, so serverCommands can be refilled while commands run without
		// disturbing the loop.
		ArrayList<ClientTargetedCommand> commands = new ArrayList<ClientTargetedCommand>(serverCommands);
		serverCommands.clear();
		for (ClientTargetedCommand command : commands) {
			try {
				ExecutionArgs args = new ExecutionArgs();
				command.execute(args);
				// a result goes to the expression of the command's task that waits for it
				Task task = args.hasResult() ? MGDataManager.getInstance().getTaskById(command.getTaskId()) : null;
				Expression receiver = task != null ? task.getRuntimeData().getContainer().getReceiver() : null;
				if (receiver != null)
					receiver.setResultValue(args.getResult(), args.getResultType());
				// a resource's client path that the session asked for
				ServerSession.getInstance().keepResult(args);
			} catch (RuntimeException e) {
				// The failure is logged and rethrown, so the commands after it are not run.
				Logger.getInstance().writeExceptionToLog(e);
				throw e;
			}
		}
	}

	// ------------------------------------------------------------ handlers and focus

	private final ArrayList<EventHandler> taskHandlers = new ArrayList<EventHandler>();
	/**
	 * Starts at construction time and is refreshed by prepareHandlers.
	 */
	private long timestamp = System.currentTimeMillis();
	private Task focusedTask;

	/** empties the list of the task-level handlers before a task's handlers are read */
	public final void prepareHandlers() {
		timestamp = System.currentTimeMillis();
	}

	/** registers a task-level ('T') handler of one of the window's tasks */
	public final void addHandler(EventHandler handler) {
		// Null is ignored, and so is a handler already present by equals.
		if (handler != null && !taskHandlers.contains(handler))
			taskHandlers.add(handler);
	}

	public final ArrayList<EventHandler> getHandlers() {
		return taskHandlers;
	}

	/** the time the window's handlers were last read */
	public final long getTimestamp() {
		return timestamp;
	}

	public final Task getFocusedTask() {
		// Falls back to getCurrentTask until setCurrentTask picks a task, or after cancelTask
		// clears the task that was picked.
		return focusedTask != null ? focusedTask : getCurrentTask();
	}

	/** makes a task of the window the current one, with the control to focus (may be null) */
	public final void setCurrentTask(Task task, FormControl control) {
		focusedTask = task;
		// The task is recorded here and in the client context; a null control keeps the context's
		// previous focused control.
		ClientContext.getInstance().setFocusedTask(task);
		if (control != null)
			ClientContext.getInstance().setFocusedControl(control);
	}

	/** the task that follows the one at the given index in the window */
	public final Task getNextTask(int idx) {
		return tasks.getTask(idx + 1);
	}

	/** the parent of a task in this window's tree; the task itself when it has none */
	public final Task getParentTask(Task task) {
		// A task without a parent is its own parent here, so a non-null argument always gives a
		// non-null task.
		return task.getParentTask() != null ? task.getParentTask() : task;
	}

	public final CommandsTable getCommandsQueue() {
		return commandsTable;
	}

	/** the window is active while it is open and one of its tasks is active */
	public final boolean isActive() {
		// A window with no tasks is never active.
		return !closed && hasActiveTask();
	}

	/** cancels a task of the window: it ends and leaves the window */
	public final void cancelTask(Task task) {
		if (task == null)
			return;
		task.endTask(true, true, true);
		// Clearing the local focus lets getFocusedTask fall back to getCurrentTask.
		if (focusedTask == task)
			focusedTask = null;
	}

	/** the record ids that a subform holder shows, before and after a task is loaded into it */
	public static class RecordState {
		private final ArrayList<Integer> records = new ArrayList<Integer>();
		private final ArrayList<Integer> previous = new ArrayList<Integer>();

		public ArrayList<Integer> getRecords() {
			return records;
		}

		public ArrayList<Integer> getPrevious() {
			return previous;
		}
	}

	/** the command that finishes the window's run, with its argument */
	public static class RunState {
		private com.torrazo.richclient.commands.Command command;
		private ArgumentValue argument;

		public com.torrazo.richclient.commands.Command getCommand() {
			return command;
		}

		public void setCommand(com.torrazo.richclient.commands.Command command) {
			this.command = command;
		}

		public ArgumentValue getArgument() {
			return argument;
		}

		public void setArgument(ArgumentValue argument) {
			this.argument = argument;
		}
	}
}
