/*
 * Holds one running task. load reads the task element from the shared XML parser, registers the
 * task with its window (MGData) and builds sub tasks recursively, each attached through setParent
 * so that parent and subTasks stay in step. The record cycle and the events manager drive the task
 * through many plain flags and small helper objects kept here. The task handler, client, client
 * data view, transaction handler and evaluation container are created on first use and then kept.
 * terminate dismantles the tree from the leaves: sub tasks end first, then the result reaches the
 * caller's return field and the task leaves its window and parent.
 */
package com.torrazo.richclient.runtime;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.CommandsTable;
import com.torrazo.richclient.EvaluationContainer;
import com.torrazo.richclient.argument.ArgumentList;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.cache2.FieldsTable;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.command.SelectCommand;
import com.torrazo.richclient.control.FormControl;
import com.torrazo.richclient.argument.DbKey;
import com.torrazo.richclient.argument.TransactionState;
import com.torrazo.richclient.datacache.AbstractDataView;
import com.torrazo.richclient.datacache.DataSourceSpec;
import com.torrazo.richclient.datacache.DcDataView;
import com.torrazo.richclient.datacache.TransactionHandler;
import com.torrazo.unipaas.management.events.ActionManager;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.control.Property;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.events.Event;
import com.torrazo.richclient.events.EventHandler;
import com.torrazo.richclient.expression.Expression;
import com.torrazo.richclient.expression.ExpressionTable;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.gui.low.ControlKey;
import com.torrazo.unipaas.management.data.FieldDef;
import com.torrazo.unipaas.management.data.TaskField;
import com.torrazo.unipaas.management.events.EventsManager;
import com.torrazo.unipaas.management.gui.ControlBase;
import com.torrazo.unipaas.management.gui.GuiForm;
import com.torrazo.unipaas.management.gui.HelpTableParser;
import com.torrazo.unipaas.management.task.AbstractTask;
import com.torrazo.unipaas.management.task.TaskId;
import com.torrazo.unipaas.management.task.TaskInfo;
import com.torrazo.util.DataTypes;
import com.torrazo.util.Logger;
import com.torrazo.util.db.AccessMode;
import com.torrazo.util.enums.LocateMode;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A task of the running program: the task definition read from the server
 * (AbstractTask), its place in the window's task tree, its expressions,
 * handlers and user events, and the state the record cycle and the events
 * manager keep on it.
 */
public class Task extends AbstractTask {

	/** a range or locate on one field of the task's data view */
	public static class LocateRange {
		/**
		 * Index of the field in the data view; buildXmlRangeLocate writes it as the fieldindex
		 * attribute of each range or locate element.
		 */
		private int fld;
		/**
		 * Lower bound text, escaped into the min attribute only when the lower side is neither
		 * unbounded nor null.
		 */
		private String min;
		private String max;
		/**
		 * When set, and the lower side is not unbounded, null_min="1" is written in place of min,
		 * so the min text is then ignored.
		 */
		private boolean nullMin;
		private boolean nullMax;
		/**
		 * Takes precedence over nullMin and min: an unbounded side writes no attribute at all. For
		 * example, minUnbounded with max "9" gives only fieldindex and max="9".
		 */
		private boolean minUnbounded;
		private boolean maxUnbounded;
		private long index;

		/** the 1-based index of the record the range refers to (a fetch names one record) */
		public long getIndex() {
			return index;
		}

		public void setIndex(long index) {
			this.index = index;
		}

		public int getFld() {
			return fld;
		}

		public void setFld(int fld) {
			this.fld = fld;
		}

		public String getMin() {
			return min;
		}

		public void setMin(String min) {
			this.min = min;
		}

		public String getMax() {
			return max;
		}

		public void setMax(String max) {
			this.max = max;
		}

		public boolean isNullMin() {
			return nullMin;
		}

		public void setNullMin(boolean nullMin) {
			this.nullMin = nullMin;
		}

		public boolean isNullMax() {
			return nullMax;
		}

		public void setNullMax(boolean nullMax) {
			this.nullMax = nullMax;
		}

		public boolean isMinUnbounded() {
			return minUnbounded;
		}

		public void setMinUnbounded(boolean minUnbounded) {
			this.minUnbounded = minUnbounded;
		}

		public boolean isMaxUnbounded() {
			return maxUnbounded;
		}

		public void setMaxUnbounded(boolean maxUnbounded) {
			this.maxUnbounded = maxUnbounded;
		}
	}

	/** the row position of the task's cursor in its data view */
	public static class Cursor {
		private int rowPosition;

		public int getRowPosition() {
			return rowPosition;
		}

		public void setRowPosition(int rowPosition) {
			this.rowPosition = rowPosition;
		}
	}

	/** the outcome the task's input reached: confirm, cancel, ... */
	public static class InputState {
		/**
		 * Stays null until an action is set; getLookup then answers with the default node,
		 * whatever kind is asked for.
		 */
		private SelectCommand.Action action;

		public SelectCommand.Action getAction() {
			return action;
		}

		public void setAction(SelectCommand.Action action) {
			this.action = action;
		}

		/** the lookup node that answers for the given kind; the default one while no action is set */
		public LookupNode getLookup(char kind) {
			// The key joins the kind and the action's enum name with a colon. For example, kind
			// 'C' with an action whose name() is X gives a node keyed "C:X".
			return action == null ? LookupNode.DEFAULT : new LookupNode(kind + ":" + action.name());
		}
	}

	/** the records of the data view cache that the client deleted and the server must learn of */
	public static class DvCache {
		/**
		 * Record ids in the order they were first added; addDeleted skips ids already present, so
		 * getDeletedList never repeats an id.
		 */
		private final ArrayList<Integer> deleted = new ArrayList<Integer>();
		/**
		 * Integer.MIN_VALUE marks that no current record is kept; resetCurrentRec puts this value
		 * back.
		 */
		private int currentRec = Integer.MIN_VALUE;

		public String getDeletedList() {
			StringBuilder sb = new StringBuilder();
			// Joins the ids with commas and no spaces. For example, ids 4, 9 and 12 give "4,9,12";
			// an empty list gives an empty string.
			for (int i = 0; i < deleted.size(); i++) {
				if (i > 0)
					sb.append(',');
				sb.append(deleted.get(i));
			}
			return sb.toString();
		}

		public void addDeleted(int recId) {
			// contains is a linear scan, so each add costs time in proportion to the number of ids
			// already listed.
			if (!deleted.contains(recId))
				deleted.add(recId);
		}

		public boolean isDeleted(int recId) {
			return deleted.contains(recId);
		}

		/** a record position read from the view (a long) is deleted when its record id is listed */
		public boolean isDeleted(long recId) {
			// The range test must come first: the cast keeps only the low 32 bits, so 4294967301
			// would become 5 and match a listed id 5. Values outside int range are therefore never
			// reported as deleted.
			return recId >= Integer.MIN_VALUE && recId <= Integer.MAX_VALUE && deleted.contains((int) recId);
		}

		public void clearDeletedList() {
			deleted.clear();
		}

		public int getCurrentRec() {
			return currentRec;
		}

		public void setCurrentRec(int recId) {
			currentRec = recId;
		}

		public void resetCurrentRec() {
			currentRec = Integer.MIN_VALUE;
		}
	}

	/** the run-time data of the task that its server-computed expressions use */
	public class RuntimeData {
		/**
		 * Built on first request from the task's commands table, which is read through mgData, so
		 * the first call needs the task to be in a window.
		 */
		private EvaluationContainer container;

		public synchronized EvaluationContainer getContainer() {
			// Synchronized so that two threads asking at once get one shared container rather than
			// each building its own.
			if (container == null)
				container = new EvaluationContainer(getCommandsTable());
			return container;
		}
	}

	// structure
	private MGData mgData;
	/**
	 * Changed only through setParent, which keeps the parent's subTasks list and the inherited
	 * parent task (setParentTask) in step with it.
	 */
	private Task parent;
	/**
	 * Direct children only. terminate walks it from the end because each child's terminate removes
	 * that child from this list.
	 */
	private final TaskList subTasks = new TaskList();
	private final ExpressionTable expTable = new ExpressionTable();
	/**
	 * Filled in document order as readTag meets handler elements; hasHandler scans it by event
	 * type.
	 */
	private final ArrayList<EventHandler> handlers = new ArrayList<EventHandler>();
	/**
	 * Read by position through getUserEvent, which returns null for an index outside the list
	 * instead of throwing.
	 */
	private final ArrayList<Event> userEvents = new ArrayList<Event>();
	/**
	 * One Cursor object, returned both by getCursor and by TaskContext.getCursor, so both see the
	 * same row position.
	 */
	private final Cursor cursor = new Cursor();
	private final InputState inputState = new InputState();
	private final DvCache dvCache = new DvCache();
	private final RuntimeData runtimeData = new RuntimeData();
	/**
	 * Filled lazily by getTaskHandler; setTaskHandler can preset or replace it.
	 */
	private TaskHandler taskHandler;
	/**
	 * Filled lazily by getClient from the parent chain or the launcher; setClient overrides it.
	 */
	private ClientBase client;
	private LaunchArgs launchArgs;
	/**
	 * Starts as 'M'. setMode copies the old value into previousMode before changing it, and
	 * isValidMode accepts only M, C, Q, D and E.
	 */
	private char mode = 'M';
	/**
	 * Overrides contains so that it also answers true for any Integer the action manager reports
	 * as enabled. A membership test can therefore succeed for an action never added, while size,
	 * iteration and clear see only the added ids.
	 */
	private final ArrayList<Integer> userCommands = new ArrayList<Integer>() {
		// the actions that the task takes: those that its action manager has enabled
		@Override
		public boolean contains(Object action) {
			return super.contains(action) || action instanceof Integer && getActionManager().isEnabled((Integer) action);
		}
	};
	/**
	 * Bit set written by setStatusFlag and tested by hasStatusFlag; the task itself gives no
	 * meaning to the bits.
	 */
	private int statusFlags;
	/**
	 * Set by deactivate and cleared by start; isActive2 needs the inherited active flag set and
	 * this one clear.
	 */
	private boolean deactivated;

	/**
	 * The flags below are read and written through the accessors that follow. All start false
	 * except initialRecord, prefixAllowed, recoveryAllowed and refreshEnabled, which start true.
	 */
	private boolean aborted = false;
	private boolean aborting = false;
	private boolean busy = false;
	private boolean cached = false;
	private boolean callerRequired = false;
	private boolean closed = false;
	private boolean closing = false;
	private boolean dirty = false;
	private boolean eventFilterActive = false;
	private boolean inExit = false;
	private boolean inInsertProcess = false;
	private boolean inLeaveRecord = false;
	private boolean inProgress = false;
	private boolean inRecordUpdate = false;
	private boolean inSwitch = false;
	private boolean initialRecord = true;
	private boolean initialized = false;
	private boolean opening = false;
	private boolean popup = false;
	private boolean prefixAllowed = true;
	private boolean ready = false;
	private boolean recomputeNeeded = false;
	private boolean recoveryAllowed = true;
	private boolean pendingRefresh = false;
	private boolean refreshSuppressed = false;
	private boolean silentMode = false;
	private boolean skipExit = false;
	private boolean started = false;
	private boolean stopped = false;
	private boolean subformActivated = false;
	private boolean suspended = false;
	private boolean terminating = false;
	private boolean topLevel = false;
	private boolean transactionOpen = false;
	private boolean updating = false;
	private boolean navigated = false;
	private boolean nested = false;
	private boolean retainFocus = false;
	private boolean useOldValues = false;
	private boolean recoveryPending = false;
	private boolean refreshEnabled = true;
	private boolean refreshNeeded = false;
	private boolean resetLocate = false;
	private boolean resetRange = false;
	private boolean resetSort = false;
	private boolean subformRefreshing = false;
	private boolean editingFlag = false;
	private boolean exitRequested = false;
	private boolean focusPending = false;
	private boolean focusSet = false;
	private boolean inFocusChange = false;
	private boolean inRecordExit = false;
	private boolean recordChanged = false;
	private boolean recordSuffixDone = false;
	private boolean refreshRecord = false;
	private boolean rollback = false;
	private boolean rollbackPending = false;
	private boolean skipControlSuffix = false;
	private boolean skipRecordSuffix = false;
	private boolean createMode = false;
	private boolean changed = false;
	/**
	 * jumpIndex and retryIndex start at -1, outside any 0-based index.
	 */
	private int jumpIndex = -1;
	private int retryIndex = -1;
	private int refDepth = 0;
	private int lastEvent = 0;
	private int stateValue = 0;
	private int counter = 0;
	private int loopCounter = 0;
	private int keyStates = 0;
	/**
	 * A blank level means none: appendXml leaves out the level attribute while it is ' ', and
	 * popLevel falls back to ' ' for a task without a parent.
	 */
	private char level = ' ';
	private char originalMode = 'M';
	private char previousMode = 'M';
	/**
	 * 0 means no mode change is waiting; applyModeChange takes a non-zero value into mode and
	 * resets this to 0.
	 */
	private char requestedMode = 0;
	private char openMode = 'M';
	private char state = ' ';
	private char operationState = 0;
	private char recovery = ' ';
	/**
	 * Written through setTransactionState: 'C' by closeTransaction, 'R' by rollbackTransaction and
	 * ' ' by removeTransactions.
	 */
	private char transactionLevel = ' ';
	/**
	 * terminate copies this into returnField when both are set and the task was not aborted.
	 */
	private String resultValue = null;
	private String runMode = null;
	private String ancestorName = null;
	private RowNavigation.FlowMode flowMode = RowNavigation.FlowMode.NONE;
	private RowNavigation.FlowDirection direction = RowNavigation.FlowDirection.NONE;
	private RowNavigation.FlowDirection originalDirection = RowNavigation.FlowDirection.NONE;
	private RowNavigation.FlowDirection retryDirection = RowNavigation.FlowDirection.NONE;
	/**
	 * Raw list: buildXmlRangeLocate writes only its LocateRange entries and skips other objects.
	 * hasLocate treats null and empty alike as no locate.
	 */
	private ArrayList userLocates = null;
	private ArrayList userRanges = null;
	/**
	 * buildXmlSort appends each element's string form, in list order, inside a sorts element.
	 */
	private ArrayList userSorts = null;
	private ArgumentList argList = null;
	private ArgumentList displayData = null;
	private DataSource dataSource = null;
	/**
	 * Has a setter only; terminate is the one place that reads it.
	 */
	private Field returnField = null;
	/**
	 * When set, getInvoker returns it in preference to the parent.
	 */
	private Task contextTask = null;
	/**
	 * getOriginalTask falls back to the task itself while this is null.
	 */
	private Task originTask = null;
	private ControlBase nextControl = null;
	private ControlBase entryNode = null;
	private FormControl lastParkedControl = null;
	private FormControl focusedControl = null;
	private FormControl clickedControl = null;
	private FormControl pendingControl = null;
	private TaskField currentTaskField = null;

	public boolean isAborted() {
		return aborted;
	}

	public void setAborted(boolean value) {
		this.aborted = value;
	}

	public boolean isAborting() {
		return aborting;
	}

	public void markAborting() {
		this.aborting = true;
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean value) {
		this.busy = value;
	}

	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean value) {
		this.cached = value;
	}

	public boolean isCallerRequired() {
		return callerRequired;
	}

	public void setCallerRequired(boolean value) {
		this.callerRequired = value;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean value) {
		this.closed = value;
	}

	public boolean isClosing() {
		return closing;
	}

	public void setClosing(boolean value) {
		this.closing = value;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean value) {
		this.dirty = value;
	}

	public boolean isEventFilterActive() {
		return eventFilterActive;
	}

	public void setEventFilterActive(boolean value) {
		this.eventFilterActive = value;
	}

	public boolean isInExit() {
		return inExit;
	}

	public void setInExit(boolean value) {
		this.inExit = value;
	}

	public boolean isInInsertProcess() {
		return inInsertProcess;
	}

	public void setInInsertProcess(boolean value) {
		this.inInsertProcess = value;
	}

	public boolean isInLeaveRecord() {
		return inLeaveRecord;
	}

	public void setInLeaveRecord(boolean value) {
		this.inLeaveRecord = value;
	}

	public boolean isInProcess() {
		return inProgress;
	}

	public void setInProgress(boolean value) {
		this.inProgress = value;
	}

	public boolean isInRecordUpdate() {
		return inRecordUpdate;
	}

	public void setInRecordUpdate(boolean value) {
		this.inRecordUpdate = value;
	}

	public boolean isInSwitch() {
		return inSwitch;
	}

	public void setInSwitch(boolean value) {
		this.inSwitch = value;
	}

	public boolean isInitialRecord() {
		return initialRecord;
	}

	public void setInitialRecord(boolean value) {
		this.initialRecord = value;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean value) {
		this.initialized = value;
	}

	public boolean isOpening() {
		return opening;
	}

	public void setOpening(boolean value) {
		this.opening = value;
	}

	public boolean isPopup() {
		return popup;
	}

	public void setPopup(boolean value) {
		this.popup = value;
	}

	public boolean isPrefixAllowed() {
		return prefixAllowed;
	}

	public void setPrefixAllowed(boolean value) {
		this.prefixAllowed = value;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean value) {
		this.ready = value;
	}

	public boolean isRecomputeNeeded() {
		return recomputeNeeded;
	}

	public void setRecomputeNeeded(boolean value) {
		this.recomputeNeeded = value;
	}

	public boolean isRecoveryAllowed() {
		return recoveryAllowed;
	}

	public void setRecoveryAllowed(boolean value) {
		this.recoveryAllowed = value;
	}

	public boolean isRefreshPending() {
		return pendingRefresh;
	}

	public void setPendingRefresh(boolean value) {
		this.pendingRefresh = value;
	}

	public boolean isRefreshSuppressed() {
		return refreshSuppressed;
	}

	public void setRefreshSuppressed(boolean value) {
		this.refreshSuppressed = value;
	}

	public boolean isSilentMode() {
		return silentMode;
	}

	public void setSilentMode(boolean value) {
		this.silentMode = value;
	}

	public boolean isSkipExit() {
		return skipExit;
	}

	public void setSkipExit(boolean value) {
		this.skipExit = value;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean value) {
		this.started = value;
	}

	public boolean isStopped() {
		return stopped;
	}

	/**
	 * Writes the same flag that isStopped reads; handlePendingEvents reports it to its caller.
	 */
	public void setInStopProcess(boolean value) {
		this.stopped = value;
	}

	public boolean isSubformActivated() {
		return subformActivated;
	}

	public void setSubformActivated(boolean value) {
		this.subformActivated = value;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspendEvents(boolean value) {
		this.suspended = value;
	}

	public boolean isTerminating() {
		return terminating;
	}

	public void setTerminating(boolean value) {
		this.terminating = value;
	}

	public boolean isTopLevel() {
		return topLevel;
	}

	public void setTopLevel(boolean value) {
		this.topLevel = value;
	}

	public boolean isTransactionOpen() {
		return transactionOpen;
	}

	public void setTransactionOpen(boolean value) {
		this.transactionOpen = value;
	}

	public boolean isUpdating() {
		return updating;
	}

	public void setUpdating(boolean value) {
		this.updating = value;
	}

	public boolean wasNavigated() {
		return navigated;
	}

	public void setNavigated(boolean value) {
		this.navigated = value;
	}

	public boolean isNested() {
		return nested;
	}

	public void setNested(boolean value) {
		this.nested = value;
	}

	public boolean isRetainFocus() {
		return retainFocus;
	}

	public void setRetainFocus(boolean value) {
		this.retainFocus = value;
	}

	public boolean isUseOldValues() {
		return useOldValues;
	}

	public void setUseOldValues(boolean value) {
		this.useOldValues = value;
	}

	public boolean isRecoveryPending() {
		return recoveryPending;
	}

	public void setRecoveryPending(boolean value) {
		this.recoveryPending = value;
	}

	public boolean isRefreshEnabled() {
		return refreshEnabled;
	}

	public void setRefreshEnabled(boolean value) {
		this.refreshEnabled = value;
	}

	public boolean isRefreshNeeded() {
		return refreshNeeded;
	}

	public void setRefreshNeeded(boolean value) {
		this.refreshNeeded = value;
	}

	public boolean getResetLocate() {
		return resetLocate;
	}

	public void setResetLocate(boolean value) {
		this.resetLocate = value;
	}

	public boolean getResetRange() {
		return resetRange;
	}

	public void setResetRange(boolean value) {
		this.resetRange = value;
	}

	public boolean getResetSort() {
		return resetSort;
	}

	public void setResetSort(boolean value) {
		this.resetSort = value;
	}

	public boolean isSubformRefreshing() {
		return subformRefreshing;
	}

	public void setSubformRefreshing(boolean value) {
		this.subformRefreshing = value;
	}

	public boolean isEditingState() {
		return editingFlag;
	}

	public void setEditing(boolean value) {
		this.editingFlag = value;
	}

	public boolean isExitRequested() {
		return exitRequested;
	}

	public void setExitRequested(boolean value) {
		this.exitRequested = value;
	}

	public boolean isFocusPending() {
		return focusPending;
	}

	public void setFocusPending(boolean value) {
		this.focusPending = value;
	}

	public boolean isFocusSet() {
		return focusSet;
	}

	public void setFocusSet(boolean value) {
		this.focusSet = value;
	}

	public boolean isInFocusChange() {
		return inFocusChange;
	}

	public void setInFocusChange(boolean value) {
		this.inFocusChange = value;
	}

	public boolean isInRecordExit() {
		return inRecordExit;
	}

	public void setInRecordExit(boolean value) {
		this.inRecordExit = value;
	}

	public boolean isRecordChanged() {
		return recordChanged;
	}

	public void setRecordChanged(boolean value) {
		this.recordChanged = value;
	}

	public boolean isRecordSuffixDone() {
		return recordSuffixDone;
	}

	public void setRecordSuffixDone(boolean value) {
		this.recordSuffixDone = value;
	}

	public boolean isToRefreshRecord() {
		return refreshRecord;
	}

	/**
	 * setToRefreshRecord writes this same flag, and isToRefreshRecord reads it.
	 */
	public void setRefresh(boolean value) {
		this.refreshRecord = value;
	}

	public boolean isRollback() {
		return rollback;
	}

	public void setRollback(boolean value) {
		this.rollback = value;
	}

	public boolean isRollbackPending() {
		return rollbackPending;
	}

	public void setRollbackPending(boolean value) {
		this.rollbackPending = value;
	}

	public boolean isSkipControlSuffix() {
		return skipControlSuffix;
	}

	public void setSkipControlSuffix(boolean value) {
		this.skipControlSuffix = value;
	}

	public boolean isSkipRecordSuffix() {
		return skipRecordSuffix;
	}

	public void setSkipRecordSuffix(boolean value) {
		this.skipRecordSuffix = value;
	}

	public boolean isCreateMode() {
		return createMode;
	}

	public void setCreateMode(boolean value) {
		this.createMode = value;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean value) {
		this.changed = value;
	}

	public int getJumpIndex() {
		return jumpIndex;
	}

	public void setJumpIndex(int value) {
		this.jumpIndex = value;
	}

	public int getRetryIndex() {
		return retryIndex;
	}

	public void setRetryIndex(int value) {
		this.retryIndex = value;
	}

	public int getRefDepth() {
		return refDepth;
	}

	/**
	 * Stores into refDepth, the value getRefDepth returns.
	 */
	public void setRecursionDepth(int value) {
		this.refDepth = value;
	}

	public int getLastEvent() {
		return lastEvent;
	}

	public void setLastEvent(int value) {
		this.lastEvent = value;
	}

	public int getStateValue() {
		return stateValue;
	}

	public void setStateValue(int value) {
		this.stateValue = value;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int value) {
		this.counter = value;
	}

	public int getLoopCounter() {
		return loopCounter;
	}

	public void setLoopCounter(int value) {
		this.loopCounter = value;
	}

	public int getKeyStates() {
		return keyStates;
	}

	public void setKeyStates(int value) {
		this.keyStates = value;
	}

	public char getLevel() {
		return level;
	}

	public void setLevel(char value) {
		this.level = value;
	}

	public char getOriginalMode() {
		return originalMode;
	}

	/**
	 * saveCurrentMode calls this with the current mode, keeping a copy that later setMode calls do
	 * not touch.
	 */
	public void saveOriginalMode(char value) {
		this.originalMode = value;
	}

	public char getPreviousMode() {
		return previousMode;
	}

	public void setPreviousMode(char value) {
		this.previousMode = value;
	}

	public char getRequestedMode() {
		return requestedMode;
	}

	public void setRequestedMode(char value) {
		this.requestedMode = value;
	}

	public char getOpenMode() {
		return openMode;
	}

	public void setOpenMode(char value) {
		this.openMode = value;
	}

	public char getState() {
		return state;
	}

	public void setState(char value) {
		this.state = value;
	}

	public char getOperationState() {
		return operationState;
	}

	public void setOperationState(char value) {
		this.operationState = value;
	}

	public char getRecovery() {
		return recovery;
	}

	public void setRecovery(char value) {
		this.recovery = value;
	}

	public char getTransactionLevel() {
		return transactionLevel;
	}

	/**
	 * Writes the char that getTransactionLevel returns. It does not touch the TransactionState
	 * object that getTransactionState reads from the client data view.
	 */
	public void setTransactionState(char value) {
		this.transactionLevel = value;
	}

	public String getResultValue() {
		return resultValue;
	}

	public void setResultValue(String value) {
		this.resultValue = value;
	}

	public String getRunMode() {
		return runMode;
	}

	public void setRunMode(String value) {
		this.runMode = value;
	}

	public String getAncestorName() {
		return ancestorName;
	}

	public void setAncestorName(String value) {
		this.ancestorName = value;
	}

	public RowNavigation.FlowMode getFlowMode() {
		return flowMode;
	}

	public void setFlowMode(RowNavigation.FlowMode value) {
		this.flowMode = value;
	}

	public RowNavigation.FlowDirection getDirection() {
		return direction;
	}

	public void setDirection(RowNavigation.FlowDirection value) {
		this.direction = value;
	}

	public RowNavigation.FlowDirection getOriginalDirection() {
		return originalDirection;
	}

	public void setOriginalDirection(RowNavigation.FlowDirection value) {
		this.originalDirection = value;
	}

	public RowNavigation.FlowDirection getRetryDirection() {
		return retryDirection;
	}

	public void setRetryDirection(RowNavigation.FlowDirection value) {
		this.retryDirection = value;
	}

	public ArrayList getUserLocates() {
		return userLocates;
	}

	public void setUserLocates(ArrayList value) {
		this.userLocates = value;
	}

	public ArrayList getUserRanges() {
		return userRanges;
	}

	public void setUserRanges(ArrayList value) {
		this.userRanges = value;
	}

	public ArrayList getUserSorts() {
		return userSorts;
	}

	public void setUserSorts(ArrayList value) {
		this.userSorts = value;
	}

	public ArgumentList getArgList() {
		return argList;
	}

	public void setArgList(ArgumentList value) {
		this.argList = value;
	}

	public ArgumentList getDisplayData() {
		return displayData;
	}

	public void setDisplayData(ArgumentList value) {
		this.displayData = value;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource value) {
		this.dataSource = value;
	}

	/** the field of the calling task that receives this task's result when it ends */
	public void setReturnField(Field value) {
		this.returnField = value;
	}

	public Task getContextTask() {
		return contextTask;
	}

	public void setContextTask(Task value) {
		this.contextTask = value;
	}

	public Task getOriginTask() {
		return originTask;
	}

	public void setOriginTask(Task value) {
		this.originTask = value;
	}

	public ControlBase getCurrentControl() {
		// The current control is kept as the inherited current panel, so getCurrentControl and
		// getCurrentPanel always agree.
		return getCurrentPanel();
	}

	public void setCurrentControl(ControlBase value) {
		setCurrentPanel(value);
	}

	public ControlBase getNextControl() {
		return nextControl;
	}

	public void setNextControl(ControlBase value) {
		this.nextControl = value;
	}

	public ControlBase getEntryNode() {
		return entryNode;
	}

	public void setEntryNode(ControlBase value) {
		this.entryNode = value;
	}

	public FormControl getLastParkedControl() {
		return lastParkedControl;
	}

	public void setLastParkedControl(FormControl value) {
		this.lastParkedControl = value;
	}

	public FormControl getFocusedControl() {
		return focusedControl;
	}

	public void setFocusedControl(FormControl value) {
		this.focusedControl = value;
	}

	public FormControl getClickedControl() {
		return clickedControl;
	}

	public void setClickedControl(FormControl value) {
		this.clickedControl = value;
	}

	public FormControl getPendingControl() {
		return pendingControl;
	}

	public void setPendingControl(FormControl value) {
		this.pendingControl = value;
	}

	public TaskField getCurrentTaskField() {
		return currentTaskField;
	}

	public void setCurrentField(TaskField value) {
		this.currentTaskField = value;
	}

	public Task() {
		// Every task starts with a DataView bound to itself. The casts to DataView elsewhere in
		// this class depend on the view still being one.
		setDataView(new DataView(this));
	}

	// ------------------------------------------------------------------ loading

	/**
	 * reads the task element at the position of the context's parser: the
	 * task's attributes, then its children (help table, data view header,
	 * properties, form, menus, expressions, handlers, user events and sub
	 * tasks) up to the closing tag
	 */
	public final void load(MGData data, LaunchArgs args) {
		this.mgData = data;
		this.launchArgs = args;
		// A calling task from the launch arguments becomes the parent only when none is set yet.
		// Sub tasks built by readTag already have this task as parent, so they keep it.
		if (args != null && args.getCallingTask() != null && parent == null)
			setParent(args.getCallingTask());
		// Registration with the window comes before any child is parsed, so a parent is added to
		// the window before its nested sub tasks.
		data.addTask(this);
		ClientManager.setResourceProvider(ClientContext.getParser());

		XmlTokenizer parser = ClientContext.getParser();
		// Looks ahead from the parser position to the end of the opening tag; this must happen
		// before parseTaskTags runs.
		int tagEnd = parser.getXml().indexOf('>', parser.getPosition());
		// A '/' just before '>' marks a self-closing element with no children, so the child loop
		// is skipped; for example, <task id="5"/> gives hasBody false. A missing '>' (indexOf
		// gives -1) also gives false.
		boolean hasBody = tagEnd > 0 && parser.getXml().charAt(tagEnd - 1) != '/';

		parseTaskTags();

		GuiForm parentForm = args != null ? args.getParentForm() : null;
		String tagName;
		// Reads child elements until "/task", which is consumed so that the caller's parser stands
		// after this task. A null tag name (end of input) also ends the loop.
		while (hasBody && (tagName = parser.getTagName()) != null) {
			if (tagName.equals("/task")) {
				parser.skipTag();
				break;
			}
			if (!readTag(parser, tagName, parentForm, data, args))
				break;
		}
		// Runs after the children have been read, when the data view's fields table is filled.
		addDataSources();
		// Set last, so initialized is true only after attributes, children and data sources are
		// all done.
		setInitialized(true);
	}

	/**
	 * the task's main data source in the local data: the repository's table that the stored fields
	 * of its data view are linked to (their table_name; index_in_table names the column)
	 */
	private void addDataSources() {
		FieldsTable fields = ((DataView) getDataView()).getFieldsTab();
		ClientContext.DataCache cache = ClientContext.getInstance().getDataCache();
		// With no fields table, no data cache or no loader there is nothing to match, and the spec
		// list stays as it was.
		if (fields == null || cache == null || cache.getDbhLoader() == null)
			return;
		for (int i = 0; i < fields.getSize(); i++) {
			Field field = (Field) fields.getFieldAt(i);
			// Only stored (non-virtual) fields of the main table, index 0, that name a linked
			// table are candidates.
			if (field.isVirtual() || field.getTableIndex() != 0 || field.getLinkedName().length() == 0)
				continue;
			// Compares the linked name with each loaded table's name by exact equals. The first
			// match is added with write access and the method returns, so at most one spec is
			// added per call; fields whose table is not found are passed over.
			for (DataSource table : cache.getDbhLoader().tables.values())
				if (table.getName().equals(field.getLinkedName())) {
					dataSourceSpecs.add(new DataSourceSpec(table, AccessMode.WRITE));
					return;
				}
		}
	}

	private boolean readTag(XmlTokenizer parser, String tagName, GuiForm parentForm, MGData data, LaunchArgs args) {
		// applyTag, inherited, gets the first chance at every tag; when it takes a tag, none of
		// the branches below run.
		if (applyTag(tagName, parentForm))
			return true;
		if (tagName.equals("exptable")) {
			expTable.load(this);
		} else if (tagName.equals("handler")) {
			// The handler is listed before it is attached, so the list keeps document order even
			// while attachTask reads the handler's content.
			EventHandler handler = new EventHandler();
			handlers.add(handler);
			handler.attachTask(this);
		} else if (tagName.equals("task")) {
			Task sub = new Task();
			// The parent is set before load, so the sub task's load sees a parent and does not
			// adopt the launch's calling task. The same MGData and LaunchArgs are passed down.
			sub.setParent(this);
			sub.load(data, args);
		} else if (tagName.startsWith("/")) {
			// A stray closing tag is stepped over so that the loop can go on.
			parser.skipTag();
		} else {
			// Any element not handled above is skipped whole, children included.
			skipElement(parser, tagName);
		}
		return true;
	}

	/** adds a user event that the events manager parsed for this task */
	public final void addUserEvent(Event event) {
		userEvents.add(event);
	}

	private static void skipElement(XmlTokenizer parser, String tagName) {
		String xml = parser.getXml();
		int tagEnd = xml.indexOf('>', parser.getPosition());
		// With no '>' left, the parser jumps to the end of the text, which ends the parse.
		if (tagEnd < 0) {
			parser.setPosition(xml.length());
			return;
		}
		// A self-closing element is passed by stepping just past its '>'.
		if (xml.charAt(tagEnd - 1) == '/') {
			parser.setPosition(tagEnd + 1);
			return;
		}
		// The first "</name>" after the opening tag ends the skip; for example, for <menu
		// x="1">...</menu> the parser resumes just after </menu>. With no closing tag, only the
		// opening tag is passed.
		String closing = "</" + tagName + ">";
		int close = xml.indexOf(closing, tagEnd);
		parser.setPosition(close < 0 ? tagEnd + 1 : close + closing.length());
	}

	// ------------------------------------------------------------------ AbstractTask

	@Override
	public GuiForm createForm(Ref<Boolean> wasRequestToCreate) {
		// Always builds a new GridForm and reports through the Ref that no creation was requested.
		wasRequestToCreate.value = false;
		return new GridForm();
	}

	@Override
	public String getFormattedValue(int formId, DataTypes.FieldType formType, int fieldLength, boolean isNumericType,
			DataTypes.FieldType fieldType) {
		// Treats formId as an expression id and evaluates with forceServer false. A missing
		// expression gives null, and the evaluated flag is not passed back.
		return evaluateExpression(formId, formType, fieldLength, isNumericType, fieldType, false, new Ref<Boolean>(false));
	}

	@Override
	public void applyFieldValue(FieldDef field, String formattedValue, boolean forFile) {
		field.setStoredValue(formattedValue);
	}

	@Override
	public void fetchFieldValue(FieldDef field, Ref<String> formattedValue, Ref<Boolean> formatted) {
		// formatted is true exactly when the field has a value; a null value gives false.
		formattedValue.value = field.getValue();
		formatted.value = formattedValue.value != null;
	}

	@Override
	public boolean checkField(FieldDef field) {
		// An identity check: the field must be the very object the data view holds under its id,
		// not just an object with the same id.
		return field != null && getDataView() != null && getDataView().getField(field.getId()) == field;
	}

	@Override
	public int getChildCount() {
		return subTasks.getTaskCount();
	}

	@Override
	public TaskInfo getTaskInfo() {
		// The task is itself its TaskInfo, so no separate object is built.
		return this;
	}

	@Override
	public void refreshLayout() {
		// Only an open form is redrawn; an unopened or missing form is left alone.
		if (getForm() != null && getForm().isOpened())
			getForm().refreshDisplay();
	}

	@Override
	public boolean isRunnable() {
		// A task is runnable only while it is neither aborting, closed nor aborted.
		return !isAborting() && !isClosed() && !isAborted();
	}

	@Override
	public void closeChild(int idx) {
		// An index with no child does nothing. closeTask with force false leaves a child that is
		// already aborting to finish on its own.
		Task child = subTasks.getTask(idx);
		if (child != null)
			closeTask(child, false);
	}

	@Override
	public TaskInfo getTaskInfoAt(int idx) {
		return subTasks.getTask(idx);
	}

	// ------------------------------------------------------------------ tree

	public final MGData getMGData() {
		// getMGData, getMgData, getCommandHolder, getManager and getSession all return the same
		// window object.
		return mgData;
	}

	public final MGData getMgData() {
		return mgData;
	}

	public final MGData getCommandHolder() {
		return mgData;
	}

	public final MGData getManager() {
		return mgData;
	}

	public final MGData getSession() {
		return mgData;
	}

	public final void setMGData(MGData data) {
		this.mgData = data;
	}

	public final int getMGDataId() {
		// -1 stands for a task not yet placed in a window; the id aliases below all return this
		// value.
		return mgData != null ? mgData.getId() : -1;
	}

	public final int getMgDataId() {
		return getMGDataId();
	}

	public final int getMgdId() {
		return getMGDataId();
	}

	public final int getMgdIndex() {
		return getMGDataId();
	}

	public final int getDataIndex() {
		return getMGDataId();
	}

	/** the window of the task's parent; a task without a parent (the main program): its own */
	public final int getParentMgdIndex() {
		return parent != null ? parent.getMGDataId() : getMGDataId();
	}

	/** the index of the task in its window's task list */
	public final int getTaskIndex() {
		// A linear search by identity through the window's list; -1 when there is no window or the
		// task is not in it.
		if (mgData == null)
			return -1;
		for (int i = 0; i < mgData.getTaskCount(); i++) {
			if (mgData.getTaskAt(i) == this)
				return i;
		}
		return -1;
	}

	/**
	 * Detaches from the old parent's list before attaching to the new one, so a task is never in
	 * two subTask lists. Passing null detaches it and makes it the top of its own tree.
	 */
	public final void setParent(Task parent) {
		if (this.parent != null)
			this.parent.subTasks.removeTask(this);
		this.parent = parent;
		setParentTask(parent);
		if (parent != null)
			parent.subTasks.addTask(this);
	}

	public final Task getParent() {
		return parent;
	}

	public final Task getParentTask() {
		return parent;
	}

	public final boolean hasParentTask() {
		return parent != null;
	}

	public final Task getParentChain() {
		return parent;
	}

	public final TaskList getSubtasks() {
		return subTasks;
	}

	public final TaskList getSubTasks() {
		return subTasks;
	}

	public final boolean hasSubtasks() {
		return subTasks.getTaskCount() > 0;
	}

	public final boolean hasSubTasks() {
		return hasSubtasks();
	}

	/** the task that follows this one in its window */
	public final Task getNextTask() {
		int idx = getTaskIndex();
		// Returns null when this task is not in its window; otherwise the window is asked for the
		// next position.
		return idx >= 0 ? mgData.getTaskAt(idx + 1) : null;
	}

	/** the top task of the task's tree: the one without a parent */
	public final Task getTopTask() {
		Task task = this;
		// Walks parent links up to the task that has none; a task without a parent returns itself.
		while (task.parent != null)
			task = task.parent;
		return task;
	}

	public final Task getRootTask() {
		return getTopTask();
	}

	public final Task getMainTask() {
		// The window's main task takes precedence; without a window or a main task, the top of
		// this task's tree is used.
		return mgData != null && mgData.getMainTask() != null ? mgData.getMainTask() : getTopTask();
	}

	public final Task getOwnerTask() {
		return parent != null ? parent : this;
	}

	public final boolean isMainTask() {
		return mgData != null && mgData.getMainTask() == this;
	}

	public final boolean isMainProg() {
		return isMainFlag();
	}

	public final boolean isMainProgram() {
		return isMainFlag();
	}

	public final boolean isSubTask() {
		return parent != null;
	}

	public final boolean isSubform() {
		return isSubForm();
	}

	public final boolean isSubForm() {
		// A subform needs a parent whose form is the direct parent form of this task's form, in
		// the same window; a child opened in another window is never a subform.
		return parent != null && getForm() != null && parent.getForm() != null && getForm().getParentForm() == parent.getForm()
				&& mgData == parent.mgData;
	}

	public final boolean hasSubformParent() {
		return isSubForm();
	}

	public final boolean isTopLevelTask() {
		// Top level when there is no parent, or the parent runs in another window.
		return parent == null || parent.mgData != mgData;
	}

	public final int getTaskLevel() {
		int level = 0;
		// Counts the parent links. For example, a root gives 0, its child 1 and a grandchild 2.
		for (Task task = parent; task != null; task = task.parent)
			level++;
		return level;
	}

	public final boolean isDescendantOf(Task task) {
		// Starts from the parent, so a task is never its own descendant, and isAncestorOf(this) is
		// false.
		for (Task t = parent; t != null; t = t.parent) {
			if (t == task)
				return true;
		}
		return false;
	}

	public final boolean isAncestorOf(Task task) {
		return task != null && task.isDescendantOf(this);
	}

	public final boolean isParentOf(Task task) {
		return task != null && task.parent == this;
	}

	/** true when the given channel (task definition) is this task or one of its sub tasks */
	public final boolean contains(TaskId taskId) {
		// Searches depth-first: this task's own definition id first, then each sub task in list
		// order. A null taskId, or a task with no definition id, never matches.
		if (taskId == null)
			return false;
		if (getTaskDefinitionId() != null && getTaskDefinitionId().equals(taskId))
			return true;
		for (int i = 0; i < subTasks.getTaskCount(); i++) {
			Task sub = subTasks.getTask(i);
			if (sub != null && sub.contains(taskId))
				return true;
		}
		return false;
	}

	private TaskId taskDefinitionId;

	public final TaskId getTaskDefinitionId() {
		return taskDefinitionId;
	}

	public final void setTaskDefinitionId(TaskId taskDefinitionId) {
		this.taskDefinitionId = taskDefinitionId;
	}

	public final String getTaskTag() {
		return getTaskId();
	}

	public final String getName() {
		return getTaskId();
	}

	public final int getCtlIndex() {
		return getCtlIdx();
	}

	public final int getCompIdx() {
		return getCtlIdx();
	}

	public final int getComponentIndex() {
		return getCtlIdx();
	}

	public final String getContextId() {
		return ClientContext.getInstance().getSessionId();
	}

	public final LaunchArgs getLaunchArgs() {
		return launchArgs;
	}

	// ------------------------------------------------------------------ forms

	public final boolean hasForm() {
		return getForm() != null;
	}

	public final GuiForm getTopForm() {
		// Climbs the parent forms to the outermost one; null when the task has no form.
		GuiForm form = getForm();
		while (form != null && form.getParentForm() != null)
			form = form.getParentForm();
		return form;
	}

	public final GuiForm getTopMostForm() {
		// The form of the tree's top task is preferred; only when that task has no form does the
		// outermost form of this task's own chain answer.
		return getTopTask().getForm() != null ? getTopTask().getForm() : getTopForm();
	}

	public final GuiForm getActiveForm() {
		FormControl focused = getFocusedControl();
		// The focused control's form answers when there is one, so a control on a nested form
		// points at that form rather than the task's own.
		return focused != null && focused.getForm() != null ? focused.getForm() : getForm();
	}

	/** the task's form is open and shown */
	public final boolean isDisplayed() {
		return isOpened() && isShowWindow();
	}

	public final boolean isOpened() {
		return getForm() != null && getForm().isOpened();
	}

	/** opens the task's form and makes the task active */
	public final void start() {
		start(false);
	}

	public final void start(boolean isSubform) {
		// Only the first call does the work: while started stays set, later calls return at once.
		if (isStarted())
			return;
		setStarted(true);
		// Marks the task active and clears deactivated together, so isActive2 becomes true as
		// well.
		setActive(true);
		deactivated = false;
		if (getForm() != null)
			openForm(!isSubform, true);
		// The task becomes the focused task even when it has no form to open.
		ClientContext.getInstance().setFocusedTask(this);
		// the form opens on its first control: its prefix runs
		if (getForm() != null && !isSubform)
			((GridForm) getForm()).moveInRow(null, 'B');
	}

	public final void deactivate() {
		// started stays set, so a later start does not reopen the form; only the active flags
		// change.
		deactivated = true;
		setActive(false);
	}

	public final boolean isRunning() {
		// Running needs started and active, and neither closed nor aborting.
		return isStarted() && isActive() && !isClosed() && !isAborting();
	}

	public final boolean isActiveInUi() {
		return isRunning() && isOpened();
	}

	public final boolean isActive2() {
		return isActive() && !deactivated;
	}

	/** ends the task: its sub tasks close first, then it leaves its window */
	public final void terminate() {
		// terminating stays raised through the whole teardown and is dropped in the finally, so
		// isEndingTask is true throughout, even if a step throws.
		setTerminating(true);
		try {
			// Goes from the last child down because each child's terminate removes it from
			// subTasks; a forward walk would skip the child after each one removed.
			for (int i = subTasks.getTaskCount() - 1; i >= 0; i--) {
				Task sub = subTasks.getTask(i);
				if (sub != null)
					sub.terminate();
			}
			// Deactivation comes before the result is handed over and before the task leaves its
			// window.
			deactivate();
			// the calling task's return field takes the result of a task that was not aborted
			if (returnField != null && resultValue != null && !isAborted())
				returnField.setValue(resultValue, false, true, true, false);
			// Marked closed before removal, so isRunnable and isValid are already false once the
			// task is out of the lists.
			setClosed(true);
			if (mgData != null)
				mgData.removeTask(this);
			if (parent != null)
				parent.subTasks.removeTask(this);
		} finally {
			setTerminating(false);
		}
	}

	public final void closeTask(Task task, boolean force) {
		if (task == null)
			return;
		// force ends the task even when it is already aborting; without force, an aborting task is
		// left alone.
		if (force || !task.isAborting())
			task.terminate();
	}

	public final void endTask(boolean force, boolean keepParent, boolean aborted) {
		// The aborted flag is set before terminate, so terminate skips copying the result into the
		// return field.
		if (aborted)
			setAborted(true);
		// Focus goes back to the parent after teardown, when asked through keepParent or when this
		// task was the focused one.
		terminate();
		// the focus goes back to the parent when asked, or when this task held it
		if (parent != null && (keepParent || ClientContext.getInstance().getFocusedTask() == this))
			ClientContext.getInstance().setFocusedTask(parent);
	}

	public final void finishTask() {
		// Passes keepParent as true, so the focus always returns to the parent when there is one.
		endTask(false, true, false);
	}

	public final void markPending() {
		setPendingRefresh(true);
	}

	public final void clearPendingActions() {
		setPendingRefresh(false);
		// Empties only the ids added to userCommands; its contains may still answer true for
		// actions the action manager has enabled.
		userCommands.clear();
	}

	// ------------------------------------------------------------------ mode

	public final char getMode() {
		return mode;
	}

	public final char getTaskMode() {
		return mode;
	}

	public final void setMode(char mode) {
		// previousMode is written even when the new mode equals the old one.
		setPreviousMode(this.mode);
		this.mode = mode;
	}

	public final void saveCurrentMode() {
		saveOriginalMode(mode);
	}

	public final boolean isInMode(char m) {
		return mode == m;
	}

	public final boolean checkState(char s) {
		return getState() == s;
	}

	public final boolean isEditable() {
		// Editable needs a task that is not read-only and a mode other than 'Q'.
		return !isReadOnly() && mode != 'Q';
	}

	public final boolean isTableMode() {
		// Table mode needs a GridForm that has a table; any other form type gives false.
		return getForm() instanceof GridForm && ((GridForm) getForm()).hasTable();
	}

	public final void setState(boolean updateVisibility, boolean updateDataView) {
		// Unlike setState(char), this overload changes no stored state: it updates enabled states
		// and refreshes the data view.
		if (updateVisibility)
			TaskHandler.updateEnabled(this);
		if (updateDataView && getDataView() != null)
			getDataView().refresh();
	}

	public final void setVisible(boolean visible) {
		setShowWindow(visible);
	}

	public final void setFlag(int flag, boolean value) {
		setStateFlag(flag, value);
	}

	public final void setStatusFlag(int flag, boolean value) {
		// For example, with flags 0b0101, setting 0b0010 gives 0b0111, and clearing 0b0001 from
		// that gives 0b0110.
		if (value)
			statusFlags |= flag;
		else
			statusFlags &= ~flag;
	}

	public final boolean hasStatusFlag(int flag) {
		// True when any bit of flag is set. For example, flags 0b0100 tested with 0b0110 gives
		// true.
		return (statusFlags & flag) != 0;
	}

	public final void markFlag(char level) {
		// markFlag and isFlagSet both work on the level char, not on statusFlags.
		setLevel(level);
	}

	public final boolean isFlagSet(char level) {
		return getLevel() == level;
	}

	// ------------------------------------------------------------------ properties

	public final Property getProp(int id) {
		return getControlInfo(id);
	}

	public final Property getProperty(int id) {
		return getControlInfo(id);
	}

	public final boolean checkProp(int id, boolean defaultValue) {
		return getBooleanProp(id, defaultValue);
	}

	public final boolean getBoolProp(int id, boolean defaultValue) {
		return getBooleanProp(id, defaultValue);
	}

	public final boolean getBooleanProperty(int id, boolean defaultValue) {
		return getBooleanProp(id, defaultValue);
	}

	// ------------------------------------------------------------------ expressions and events

	public final Expression getExpression(int id) {
		return expTable.getExpression(id);
	}

	public final Expression getExpressionById(int id) {
		return expTable.getExpression(id);
	}

	public final Expression getExpById(int id) {
		return expTable.getExpression(id);
	}

	/** evaluates an expression of the task into the requested type; null when there is no such expression */
	public final String evaluateExpression(int expId, DataTypes.FieldType type, int length, boolean isNumeric,
			DataTypes.FieldType fieldType, boolean forceServer, Ref<Boolean> wasEvaluated) {
		// wasEvaluated tells a missing expression apart from an expression whose value is null.
		Expression exp = expTable.getExpression(expId);
		if (exp == null) {
			wasEvaluated.value = false;
			return null;
		}
		wasEvaluated.value = true;
		// Only type and length reach the expression; isNumeric, fieldType and forceServer do not
		// change the result here.
		return exp.evaluateString(type, length);
	}

	public final RuntimeData getRuntimeData() {
		return runtimeData;
	}

	public final ArrayList<EventHandler> getHandlers() {
		return handlers;
	}

	public final Event getUserEvent(int index) {
		return index >= 0 && index < userEvents.size() ? userEvents.get(index) : null;
	}

	public final ArrayList<Integer> getUserCommands() {
		return userCommands;
	}

	public final HelpTableParser.HelpItem getHelpItem(int idx) {
		return getHelpEntry(idx);
	}

	public final boolean hasHelp() {
		// Only the entry at index 0 is checked.
		return getHelpEntry(0) != null;
	}

	// ------------------------------------------------------------------ services

	public final TaskHandler getTaskHandler() {
		// The runtime's registered TaskHandler service is asked once. Without one, a
		// WindowTaskHandler is made; either way the handler is kept, so a service registered later
		// does not reach this task.
		if (taskHandler == null)
			taskHandler = (TaskHandler) ClientContext.getRuntime().getService(TaskHandler.class);
		if (taskHandler == null)
			taskHandler = new WindowTaskHandler();
		return taskHandler;
	}

	public final TaskHandler getHandler() {
		return getTaskHandler();
	}

	public final void setTaskHandler(TaskHandler handler) {
		this.taskHandler = handler;
	}

	/** the client (server session or local services) that runs this task: a task of a local start runs locally */
	public final ClientBase getClient() {
		if (client == null)
			client = parent != null ? parent.getClient() : ClientLauncher.getClient();
		return client;
	}

	public final void setClient(ClientBase client) {
		this.client = client;
	}

	public final ClientBase getExecutor() {
		// Looked up from the launcher on each call rather than taken from the client kept by
		// getClient.
		return ClientLauncher.getClientForContext(this);
	}

	public final boolean isOffline() {
		return getClient().isOffline();
	}

	public final EventsManager getDispatcher() {
		return ClientContext.getInstance().getEventsManager();
	}

	public final CommandsTable getCommandsTable() {
		// Reads through mgData, so calling it before the task is placed in a window throws
		// NullPointerException.
		return mgData.getCommandsTable();
	}

	public final CommandsTable getCommandQueue() {
		return mgData.getCommandsTable();
	}

	public final CommandsTable getCommandsQueue() {
		return mgData.getCommandsTable();
	}

	public final CommandsTable getCommands() {
		return mgData.getCommandsTable();
	}

	/** the task's context for the data view commands: its client data view and cursor */
	public class TaskContext {
		private DcDataView dcView;
		/**
		 * Starts false; only setCursorMode changes it.
		 */
		private boolean cursorMode;

		public boolean isReady() {
			return Task.this.isReady();
		}

		/**
		 * Synchronized lazy creation, so concurrent callers share one DcDataView.
		 */
		public synchronized DcDataView getDcView() {
			if (dcView == null)
				dcView = new DcDataView(Task.this);
			return dcView;
		}

		public AbstractDataView getDataView() {
			// Returns the client data view, not the task's own DataView; getListView gives that
			// one.
			return getDcView();
		}

		public DataView getListView() {
			return (DataView) Task.this.getDataView();
		}

		public Cursor getCursor() {
			return cursor;
		}

		public boolean isCursorMode() {
			return cursorMode;
		}

		public void setCursorMode(boolean cursorMode) {
			this.cursorMode = cursorMode;
		}
	}

	private final TaskContext taskContext = new TaskContext();
	private TransactionHandler transactionHandler;
	private ActionManager actionManager;

	public final TaskContext getTaskContext() {
		return taskContext;
	}

	public final TaskContext getTaskCommand() {
		return taskContext;
	}

	public final TransactionState getTransactionState() {
		// Creates the client data view if it does not exist yet.
		return taskContext.getDcView().getTransactionState();
	}

	public final TransactionState getTransaction() {
		return getTransactionState();
	}

	public final synchronized TransactionHandler getTransactionHandler() {
		// Synchronized lazy creation, so the task has one handler for its lifetime.
		if (transactionHandler == null)
			transactionHandler = new TransactionHandler(this);
		return transactionHandler;
	}

	public final synchronized ActionManager getActionManager() {
		// The task's own manager when set; otherwise the global one, so setActionManager(null)
		// goes back to the global manager.
		return actionManager != null ? actionManager : ClientManager.getActionManager();
	}

	public final void setActionManager(ActionManager actionManager) {
		this.actionManager = actionManager;
	}

	public final DataView getLocalData() {
		return (DataView) getDataView();
	}

	public final DataView getDataViewContent() {
		return (DataView) getDataView();
	}

	public final GuiForm getTopWindow() {
		return getTopForm();
	}

	public final Cursor getCursor() {
		return cursor;
	}

	public final InputState getInputState() {
		return inputState;
	}

	public final DvCache getDvCache() {
		return dvCache;
	}

	public final Task getContext() {
		return this;
	}

	public final Task getEventContext() {
		return this;
	}

	// ------------------------------------------------------------------ XML to the server

	/**
	 * appends the task's state for the server: its id and level, and its data view (the mode, the
	 * cache's deleted records and the changed current record)
	 */
	public final void appendXml(StringBuilder xml) {
		// A null task id is written as an empty attribute. For example, id T1 with level 'R' gives
		// <task taskid="T1" level="R">, followed by the view's part and </task>.
		xml.append("<task taskid=\"").append(XmlTokenizer.escape(getTaskId() == null ? "" : getTaskId())).append('"');
		if (getLevel() != ' ')
			xml.append(" level=\"").append(getLevel()).append('"');
		xml.append(">");
		// A view that is not a DataView leaves the element empty.
		if (getDataView() instanceof DataView)
			((DataView) getDataView()).appendXml(xml);
		xml.append("</task>");
	}

	/** appends the user sorts of the task to a data view request */
	public final void buildXmlSort(StringBuilder xml) {
		// A null list writes nothing; an empty list still writes <sorts></sorts>.
		if (getUserSorts() == null)
			return;
		xml.append("<sorts>");
		for (Object sort : getUserSorts())
			xml.append(sort);
		xml.append("</sorts>");
	}

	// ------------------------------------------------------------------ focus

	public final Task getLastFocusedTask() {
		return ClientContext.getInstance().getLastFocusedTask();
	}

	public final FormControl getLastFocusedControl() {
		// The focused control is preferred; the last parked one is the fallback.
		return getFocusedControl() != null ? getFocusedControl() : getLastParkedControl();
	}

	public final TaskField getCurrentField() {
		return getCurrentTaskField();
	}

	public final void setCurrentCtrl(ControlBase control) {
		setCurrentControl(control);
	}

	public final void restoreCurrentControl(FormControl control) {
		// Sets both the current control and the last parked one, so getLastFocusedControl falls
		// back to this control.
		setCurrentControl(control);
		setLastParkedControl(control);
	}

	/** moves the focus from this task to the given one */
	public final void transferFocus(Task target) {
		if (target == null)
			return;
		// inFocusChange is raised on this, the source task, for the switch only; the finally
		// clears it even if the switch throws.
		setInFocusChange(true);
		try {
			ClientContext.getInstance().setFocusedTask(target);
			// The focused control moves only when the target has a parked control; otherwise only
			// the focused task changes.
			if (target.getLastParkedControl() != null)
				ClientContext.getInstance().setFocusedControl(target.getLastParkedControl());
		} finally {
			setInFocusChange(false);
		}
	}

	public final void exitTo(Task target) {
		transferFocus(target);
	}

	// ------------------------------------------------------------------ display and records

	public final void refreshDisplay() {
		if (getForm() != null)
			getForm().refreshDisplay();
	}

	public final void refreshDisplay(boolean all, boolean force, boolean rows) {
		// Delegates to the plain refreshDisplay, so the three flags do not change what is redrawn.
		refreshDisplay();
	}

	public final void refreshRows() {
		if (getForm() != null)
			getForm().refreshRows();
	}

	public final void recompute() {
		if (getDataView() instanceof DataView)
			((DataView) getDataView()).recompute();
	}

	public final boolean isEmpty() {
		// A task without a data view counts as empty.
		return getDataView() == null || getDataView().isEmpty();
	}

	public final boolean needsRefresh() {
		return needsRefresh;
	}

	public final void prepareLayout() {
		// Layout is set up only for a form that is not open yet.
		if (getForm() != null && !getForm().isOpened())
			getForm().setupLayout();
	}

	public final void resetRowState() {
		setRecordChanged(false);
		setRecordSuffixDone(false);
	}

	public final void resetRecordState() {
		// Builds on resetRowState, then also leaves the record-update and leave-record phases.
		resetRowState();
		setInRecordUpdate(false);
		setInLeaveRecord(false);
	}

	public final void prepareClose() {
		setClosing(true);
	}

	public final void autoInit() {
		// An unstarted task starts as a subform, which skips the first-row move done for a
		// top-level start.
		if (!isStarted())
			start(true);
	}

	public final void enterLoop() {
		// enterLoop and leaveLoop reset the counter, and each startLoopIteration adds one, so
		// after three iterations it reads 3.
		setLoopCounter(0);
	}

	public final void startLoopIteration() {
		setLoopCounter(getLoopCounter() + 1);
	}

	public final void leaveLoop() {
		setLoopCounter(0);
	}

	public final void popLevel() {
		Task p = parent;
		// The level is copied from the parent; a task without a parent gets ' '.
		setLevel(p != null ? p.getLevel() : ' ');
	}

	// ------------------------------------------------------------------ navigation state

	/** the characters typed for an incremental locate on a control of the task */
	public static class IncrementalLocate {
		public FormControl control;
		public final StringBuilder buffer = new StringBuilder();
		private int offset;
		private boolean pending;
		private boolean inProgress;
		/**
		 * Starts at the first LocateMode constant, and reset leaves it as it is.
		 */
		private LocateMode locateMode = LocateMode.values()[0];

		public int getOffset() {
			return offset;
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}

		public LocateMode getLocateMode() {
			return locateMode;
		}

		public void setLocateMode(LocateMode mode) {
			this.locateMode = mode;
		}

		public boolean isPending() {
			return pending;
		}

		public void setPending(boolean pending) {
			this.pending = pending;
		}

		public boolean isInProgress() {
			return inProgress;
		}

		public void setInProgress(boolean inProgress) {
			this.inProgress = inProgress;
		}

		/** empties the typed text */
		public void clear() {
			// Clears only the text; reset also forgets the control, offset and state.
			buffer.setLength(0);
		}

		/** forgets the locate: text, control, offset and state */
		public void reset() {
			clear();
			control = null;
			offset = 0;
			pending = false;
			inProgress = false;
		}
	}

	/** keys typed ahead while the task was busy */
	public static class KeyboardBuffer {
		public final StringBuilder text = new StringBuilder();
		private boolean flushRequested;

		public boolean isFlushRequested() {
			return flushRequested;
		}

		public void setFlushRequested(boolean flushRequested) {
			this.flushRequested = flushRequested;
			// Clearing the request also empties the typed text; setting it keeps the text.
			if (!flushRequested)
				text.setLength(0);
		}
	}

	/** an integer that the server sets on the task (the data view offset) */
	public static class IntValue {
		private int value;

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}
	}

	public final IncrementalLocate incrementalLocate = new IncrementalLocate();
	public final KeyboardBuffer keyboardBuffer = new KeyboardBuffer();
	public final IntValue offset = new IntValue();
	public final AtomicReference<FormControl> prevComplCurrentControl = new AtomicReference<FormControl>();

	private RowNavigation.NavigationMode navigationMode = RowNavigation.NavigationMode.NONE;
	/**
	 * Starts at FIRST_TIME until setRefreshMode changes it.
	 */
	private RowNavigation.RefreshMode refreshMode = RowNavigation.RefreshMode.FIRST_TIME;
	private boolean pendingNavigation;
	private boolean exiting;
	private boolean endingTask;
	private boolean blocked;
	private boolean transOwner;
	private boolean localTransaction;
	private final ArrayList<Object> pendingCommands = new ArrayList<Object>();

	public final RowNavigation.FlowDirection getFlowDirection() {
		return getDirection();
	}

	public final void setFlowDirection(RowNavigation.FlowDirection direction) {
		setDirection(direction);
	}

	public final RowNavigation.NavigationMode getNavigationMode() {
		return navigationMode;
	}

	public final void setNavigationMode(RowNavigation.NavigationMode mode) {
		this.navigationMode = mode;
		// Any mode other than NONE marks a navigation as pending; setting NONE clears it.
		pendingNavigation = mode != RowNavigation.NavigationMode.NONE;
	}

	public final boolean hasPendingNavigation() {
		return pendingNavigation;
	}

	public final RowNavigation.RefreshMode getRefreshMode() {
		return refreshMode;
	}

	public final void setRefreshMode(RowNavigation.RefreshMode mode) {
		this.refreshMode = mode;
	}

	public final void setToRefreshRecord(boolean value) {
		setRefresh(value);
	}

	public final void setExiting(boolean exiting) {
		this.exiting = exiting;
		// Also writes inExit, so the two flags agree; calling setInExit alone changes only inExit.
		setInExit(exiting);
	}

	public final boolean isExiting() {
		return exiting;
	}

	public final boolean isEndingTask() {
		// True while endingTask is set or while terminate runs.
		return endingTask || isTerminating();
	}

	public final void setEndingTask(boolean endingTask) {
		this.endingTask = endingTask;
	}

	public final boolean isBlocked() {
		// A busy task counts as blocked whatever the blocked flag says.
		return blocked || isBusy();
	}

	public final void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public final ArrayList<Object> getPendingCommands() {
		return pendingCommands;
	}

	public final boolean hasPendingEvents() {
		// True when commands are kept or a refresh is pending.
		return !pendingCommands.isEmpty() || isRefreshPending();
	}

	/** runs the events the task kept while it was busy; true when the task stopped meanwhile */
	public final boolean handlePendingEvents(boolean runAll, boolean keepFocus, boolean force) {
		// Clears the kept commands. A pending refresh flag is cleared before the redraw, so the
		// redraw does not see it still set.
		pendingCommands.clear();
		if (isRefreshPending()) {
			setPendingRefresh(false);
			refreshDisplay();
		}
		// The result reflects the stopped and aborting flags as they stand after the redraw.
		return isStopped() || isAborting();
	}

	// ------------------------------------------------------------------ transactions

	public final boolean isTransOwner() {
		return transOwner;
	}

	public final void setAsTransactionOwner() {
		// This task becomes owner and every ancestor loses ownership; descendants are not touched.
		transOwner = true;
		Task p = parent;
		while (p != null) {
			p.transOwner = false;
			p = p.parent;
		}
	}

	public final void removeTransactions() {
		// Resets ownership, the local transaction, the open flag and the level char together.
		transOwner = false;
		localTransaction = false;
		setTransactionOpen(false);
		setTransactionState(' ');
	}

	public final boolean isInTransaction() {
		// Either an open transaction or a local one counts.
		return isTransactionOpen() || localTransaction;
	}

	public final boolean hasLocalTransaction() {
		return localTransaction;
	}

	public final void setLocalTransaction(boolean value) {
		localTransaction = value;
	}

	public final boolean isTransactionOnLevel(char lvl) {
		// Needs an open transaction whose level char equals lvl.
		return isTransactionOpen() && getTransactionLevel() == lvl;
	}

	public final boolean hasTransactionOnLevel(char lvl) {
		// Checks this task, then each ancestor up to the root.
		for (Task t = this; t != null; t = t.parent) {
			if (t.isTransactionOnLevel(lvl))
				return true;
		}
		return false;
	}

	public final void checkTransaction() {
		// Takes ownership only when a transaction is open, the task is not yet owner and no parent
		// is in a transaction. For example, under a parent with a local transaction the child
		// stays a non-owner.
		if (isTransactionOpen() && !transOwner && (parent == null || !parent.isInTransaction()))
			setAsTransactionOwner();
	}

	public final void closeTransaction() {
		setTransactionOpen(false);
		// closeTransaction leaves the rollback flag alone, while rollbackTransaction sets it as
		// well as 'R'.
		setTransactionState('C');
	}

	public final void rollbackTransaction() {
		setRollback(true);
		setTransactionOpen(false);
		setTransactionState('R');
	}

	public final void prepareRecovery() {
		setRecoveryPending(true);
	}

	// ------------------------------------------------------------------ records and data view

	public final Task getOriginalTask() {
		return getOriginTask() != null ? getOriginTask() : this;
	}

	public final Task getInvoker() {
		// The context task, when set, wins over the parent.
		return getContextTask() != null ? getContextTask() : parent;
	}

	public final Task getOwner() {
		return parent;
	}

	public final DataView getView() {
		return (DataView) getDataView();
	}

	public final boolean isValid() {
		return getDataView() != null && !isAborting() && !isClosed();
	}

	public final boolean hasNoMainTable() {
		// False when the view is not a DataView, so only a DataView without a main table answers
		// true.
		return getDataView() instanceof DataView && !((DataView) getDataView()).hasMainTable();
	}

	public final boolean hasLocate() {
		return getUserLocates() != null && !getUserLocates().isEmpty();
	}

	public final boolean hasCachedRecords(boolean current) {
		return isCached() && !isEmpty();
	}

	public final boolean isRefreshedFromCache(boolean current) {
		return isCached() && !isRefreshNeeded();
	}

	public final boolean hasModifiedFields() {
		return getDataView() != null && getDataView().isChanged();
	}

	/** appends the user ranges or locates of the task to a data view request */
	public final void buildXmlRangeLocate(StringBuilder xml, ArrayList ranges, boolean isLocate) {
		if (ranges == null)
			return;
		String tag = isLocate ? "locate" : "range";
		for (Object o : ranges) {
			if (!(o instanceof LocateRange))
				continue;
			LocateRange r = (LocateRange) o;
			// For example, fld 3, min "A" and an unbounded max, with isLocate false, gives <range
			// fieldindex="3" min="A"/>; a bounded null lower side writes null_min="1" instead of
			// min.
			xml.append('<').append(tag).append(" fieldindex=\"").append(r.getFld()).append('"');
			if (!r.isMinUnbounded())
				xml.append(r.isNullMin() ? " null_min=\"1\"" : " min=\"" + XmlTokenizer.escape(r.getMin()) + "\"");
			if (!r.isMaxUnbounded())
				xml.append(r.isNullMax() ? " null_max=\"1\"" : " max=\"" + XmlTokenizer.escape(r.getMax()) + "\"");
			xml.append("/>");
		}
	}

	/** a mode change of the task takes effect: the requested mode becomes the mode */
	public final void applyModeChange() {
		// Does nothing when no mode is requested. Otherwise setMode records the old mode as
		// previous, and the request is cleared.
		if (getRequestedMode() != 0) {
			setMode(getRequestedMode());
			setRequestedMode((char) 0);
		}
	}

	public final void onRecordPrefix() {
		// A new record starts with no suffix done and no change.
		setRecordSuffixDone(false);
		setRecordChanged(false);
	}

	public final void finishRecord(boolean update) {
		// With update false, the changed flag is kept, and only the suffix is marked as done.
		if (update)
			setRecordChanged(false);
		setRecordSuffixDone(true);
	}

	public final void handleEmptyDataView() {
		// Only an empty view in 'M' switches to 'C'; other modes are left alone.
		if (isEmpty() && mode == 'M')
			setMode('C');
	}

	/** true when the handler level of the given kind ('T' task, 'R' record, 'C' control, ...) has a handler */
	public final boolean hasHandler(char kind) {
		for (EventHandler handler : handlers) {
			// Compares each handler's event type char with kind; a handler without an event is
			// passed over.
			if (handler.getEvent() != null && handler.getEvent().getType() == kind)
				return true;
		}
		return false;
	}

	public final boolean hasTrigger(String kind) {
		// Only the first character counts; for example, "Record" tests 'R'. Null or empty gives
		// false.
		return kind != null && kind.length() > 0 && hasHandler(kind.charAt(0));
	}

	public final boolean matchesProperty(String value) {
		// Compares the first character with the task's level; null or empty gives false.
		return value != null && value.length() > 0 && getLevel() == value.charAt(0);
	}

	/** the end condition of the task, evaluated at the given moment ("B" before, "A" after) */
	public final boolean evalEndCond(String when) {
		Property endCond = getControlInfo(13);
		// Without the end-condition property the answer is false.
		if (endCond == null)
			return false;
		Property evalTime = getControlInfo(14);
		// A timing property whose value does not start with when blocks the check; for example, a
		// value "B" with when "A" gives false. No timing value means any moment is accepted.
		if (evalTime != null && evalTime.getValue() != null && !evalTime.getValue().startsWith(when))
			return false;
		return endCond.getBooleanValue();
	}

	public final void refreshTaskContext() {
		// Updates enabled states, then refreshes the data view.
		setState(true, true);
	}

	public final void refreshActions() {
		// Copies the parent's blocked state, which includes the parent's busy flag; a task without
		// a parent keeps its own.
		if (parent != null)
			setBlocked(parent.isBlocked());
	}

	public final void enableActions() {
		setBlocked(false);
	}

	/** the task must refresh when it is running, not busy, and (for a subform) its parent is not updating */
	public final boolean canRefresh(boolean checkParent, boolean force, boolean visibleOnly, boolean fromServer) {
		// A busy task refreshes only when force is set. For example, running, busy and force false
		// gives false.
		if (!isRunning() || (isBusy() && !force))
			return false;
		// With checkParent, a parent that is updating holds off the refresh.
		if (checkParent && parent != null && parent.isUpdating())
			return false;
		// visibleOnly additionally requires an open form.
		return !visibleOnly || isOpened();
	}

	public final void doOfflineRefresh(boolean refreshRows) {
		// The data view is refreshed first, so the redraw shows its new contents.
		if (getDataView() != null)
			getDataView().refresh();
		if (refreshRows)
			refreshRows();
		else
			refreshDisplay();
	}

	public final void displayStatusMessage(String text) {
		ClientManager.displayText(this, text, false);
	}

	public final boolean isMgdSwitchNeeded() {
		MGData current = MGDataManager.getInstance().getCurrentData();
		// False without a window; otherwise true whenever the manager's current window is a
		// different one.
		return mgData != null && current != mgData;
	}

	public final boolean shouldPrefixParents() {
		return parent != null && parent.isRecordSuffixDone();
	}

	/** activates a subform task inside this task */
	public final void activateSubform(Task subform, boolean refresh) {
		if (subform == null)
			return;
		// A subform under another parent is moved here first.
		if (subform.parent != this)
			subform.setParent(this);
		subform.setSubformActivated(true);
		// An unstarted subform starts as a subform; a started one is redrawn only when refresh is
		// asked.
		if (!subform.isStarted())
			subform.start(true);
		else if (refresh)
			subform.refreshDisplay();
	}

	/** opens the given form for this task */
	public final void executeForm(GuiForm form) {
		if (form == null)
			return;
		// The given form is used only when the task has none; start is then a no-op if the task
		// already started.
		if (getForm() == null)
			initForm(form);
		start(false);
	}

	/**
	 * raises an internal event (a handler code) that the events manager is handling for this task
	 * on the task's subforms, whose records are left with this task's
	 */
	public final void executeEventHandler(int internalEvent) {
		EventsManager manager = ClientContext.getInstance().getEventsManager();
		TaskList subs = getSubtasks();
		// Goes through direct sub tasks only, and only those that are started subforms; with no
		// events manager nothing is raised.
		for (int i = 0; manager != null && subs != null && i < subs.size(); i++) {
			Task sub = subs.get(i);
			if (sub != null && sub.isSubform() && sub.isStarted())
				manager.handleInternalEvent(sub, internalEvent);
		}
	}

	/** checks the task's record rules: true when the record may be left */
	public final boolean evaluateRules(boolean checkMandatory, boolean force, boolean silent) {
		// Aborting or closed tasks fail even with force.
		if (isAborting() || isClosed())
			return false;
		if (force)
			return true;
		// With checkMandatory, the record can be left unless it is being updated, has changed and
		// its suffix is not done. For example, all three true gives false.
		return !checkMandatory || !isInRecordUpdate() || isRecordSuffixDone() || !isRecordChanged();
	}

	public final FormControl getTopControl() {
		GuiForm top = getTopForm();
		FormControl focused = getFocusedControl();
		// The focused control counts only when it sits on the outermost form; otherwise the last
		// parked control answers.
		if (focused != null && focused.getForm() == top)
			return focused;
		return getLastParkedControl();
	}

	public final FormControl getRecordControl() {
		return getLastParkedControl();
	}

	// ------------------------------------------------------------------ modes, locate and data sources

	/** the length of the text an incremental search looks for */
	public static class SearchInfo {
		private int length;

		public int getLength() {
			return length;
		}

		public void setLength(int length) {
			this.length = length;
		}
	}

	public final SearchInfo searchInfo = new SearchInfo();

	private boolean modeInherited;
	private boolean locateTriggerEnabled = true;
	private String sortKeyName;
	private String sortKeySegments;
	private TransactionState commitState;
	private final ArrayList<DataSourceSpec> dataSourceSpecs = new ArrayList<DataSourceSpec>();

	public final boolean hasMode(char m) {
		return mode == m;
	}

	/** the modes a task can be in: modify, create, query, delete and the initial (E) mode */
	public final boolean isValidMode(char m) {
		// A mode of 0 finds no match in the string, so it is rejected.
		return "MCQDE".indexOf(m) >= 0;
	}

	/** changes the task's mode and updates its state for it */
	public final void updateMode(char m) {
		// An invalid or unchanged mode does nothing, so previousMode is not overwritten with the
		// same value.
		if (!isValidMode(m) || m == mode)
			return;
		setMode(m);
		refreshTaskContext();
	}

	public final boolean isModeInherited() {
		return modeInherited;
	}

	public final void setModeInherited(boolean modeInherited) {
		this.modeInherited = modeInherited;
	}

	public final boolean isLocateTriggerEnabled() {
		return locateTriggerEnabled;
	}

	public final void setLocateTriggerEnabled(boolean enabled) {
		this.locateTriggerEnabled = enabled;
	}

	/** the task lets the given task update its data: it runs and is not read-only */
	public final boolean allowsUpdate(Task other) {
		// A null other task is allowed; a given one must not be aborting.
		return isRunnable() && !isReadOnly() && (other == null || !other.isAborting());
	}

	public final boolean hasProperty(int propId) {
		return hasPropertyAt(propId);
	}

	/** a locate is not run on a record that is being created */
	public final boolean isLocateAllowed() {
		// Only 'C' mode rules a locate out.
		return mode != 'C';
	}

	public final void refreshTask() {
		doOfflineRefresh(false);
	}

	/** the task's data view is on the server */
	public final boolean hasView() {
		// An offline task counts as having no server view, even with a data view present.
		return getDataView() != null && !isOffline();
	}

	public final boolean isDataLoaded() {
		// Loaded when cached, or when the view holds records.
		return isCached() || !isEmpty();
	}

	public final String getSortKeyName() {
		return sortKeyName;
	}

	public final void setSortKeyName(String sortKeyName) {
		this.sortKeyName = sortKeyName;
	}

	public final String getSortKeySegments() {
		return sortKeySegments;
	}

	public final void setSortKeySegments(String sortKeySegments) {
		this.sortKeySegments = sortKeySegments;
	}

	public final TransactionState getCommitState() {
		return commitState;
	}

	public final void setCommitState(TransactionState commitState) {
		this.commitState = commitState;
	}

	public final ArrayList<DataSourceSpec> getDataSourceSpecs() {
		return dataSourceSpecs;
	}

	/** the name of a data source that the task gives by the expression with the given id */
	public final void getDataSourceName(int expId, Ref<String> name) {
		Expression exp = getExpression(expId);
		// Evaluated as alpha with length 0 and trimmed; a missing expression leaves the name null.
		name.value = exp != null ? exp.evaluateString(DataTypes.FieldType.ALPHA, 0) : null;
		if (name.value != null)
			name.value = name.value.trim();
	}

	// ------------------------------------------------------------------ helpers of the events manager

	/** the internal events that are turned off for the task */
	public static class EventMask {
		/**
		 * Every event code is enabled until disabled; only the disabled codes are stored.
		 */
		private final java.util.HashSet<Integer> disabled = new java.util.HashSet<Integer>();

		public boolean isEnabled(int eventCode) {
			return !disabled.contains(eventCode);
		}

		public void setEnabled(int eventCode, boolean enabled) {
			if (enabled)
				disabled.remove(eventCode);
			else
				disabled.add(eventCode);
		}
	}

	/**
	 * the handlers of one level ('T' task, 'R' record, 'P' record prefix, ...) of the task: they run
	 * while the task is not blocked (a level is no handler's event type: 'P' there is a public event)
	 */
	public class HandlerLevel {
		/**
		 * Kept but not consulted: isEnabled is the same for every level and follows the task's
		 * blocked state.
		 */
		private final char level;

		HandlerLevel(char level) {
			this.level = level;
		}

		public boolean isEnabled() {
			return !isBlocked();
		}
	}

	/** the handler levels of the task by their letter */
	public class HandlerLevels {
		public HandlerLevel get(char level) {
			// Returns a new object on each call, so two results for the same letter are not the
			// same instance.
			return new HandlerLevel(level);
		}
	}

	/** the focus of the task: the key of its focused control */
	public class FocusInfo {
		public ControlKey getControlKey() {
			FormControl control = getLastFocusedControl();
			// The display line is floored at 0; for example, -1 becomes 0. null when there is no
			// focused or parked control.
			return control != null ? new ControlKey(control, Math.max(0, control.getDisplayLine(true))) : null;
		}
	}

	/** resolves the task ids that events name: "0" or an empty id is the task itself */
	public static class TaskIdResolver {
		public String resolveTaskId(Task task, String id, Object source) {
			// Null, blank or "0" after trimming gives the task's own id; anything else is returned
			// trimmed, so " 12 " gives "12".
			if (id == null || id.trim().length() == 0 || id.trim().equals("0"))
				return task.getTaskId();
			return id.trim();
		}
	}

	/** refreshes a task from its data view without the server */
	public static class Refresher {
		public void refresh(Task task, boolean rows) {
			task.doOfflineRefresh(rows);
		}
	}

	/** refreshes the subform tasks of a task */
	public static class SubformHelper {
		public void refreshSubform(Task parent, Task child) {
			if (child == null)
				return;
			// A started child is redrawn; an unstarted one is activated under parent, which starts
			// it.
			if (child.isStarted())
				child.refreshDisplay();
			else
				parent.activateSubform(child, true);
		}
	}

	private final EventMask eventMask = new EventMask();
	private final HandlerLevels handlerLevels = new HandlerLevels();
	private final FocusInfo focusInfo = new FocusInfo();
	/**
	 * These three helpers hold no state, so one instance of each serves every task.
	 */
	private static final TaskIdResolver taskIdResolver = new TaskIdResolver();
	private static final Refresher refresher = new Refresher();
	private static final SubformHelper subformHelper = new SubformHelper();

	public final EventMask getEventMask() {
		return eventMask;
	}

	public final HandlerLevels getTaskHandlers() {
		return handlerLevels;
	}

	public final FocusInfo getFocusInfo() {
		return focusInfo;
	}

	public final TaskIdResolver getTaskIdResolver() {
		return taskIdResolver;
	}

	public final Refresher getRefresher() {
		return refresher;
	}

	public final SubformHelper getSubformHelper() {
		return subformHelper;
	}

	/** the state of the task's record cycle: the task itself (isDirty, mode, ...) */
	public final Task getTaskState() {
		return this;
	}

	// ------------------------------------------------------------------ record cycle helpers

	/** the events a task lets through while its filter is active: all but the blocked internal codes */
	public static class EventFilter {
		private final java.util.HashSet<Integer> blocked = new java.util.HashSet<Integer>();

		public boolean accept(Event event) {
			// Lets through null events and events whose type is not 'I'; an 'I' event is stopped
			// only when its internal code is blocked.
			return event == null || event.getType() != 'I' || !blocked.contains(event.getInternalCode());
		}

		public void block(int internalCode) {
			blocked.add(internalCode);
		}

		public void unblock(int internalCode) {
			blocked.remove(internalCode);
		}
	}

	private final EventFilter eventFilter = new EventFilter();
	/**
	 * Entry modes by entry index; getSortKeyMode returns 0 for an entry never set.
	 */
	private final java.util.HashMap<Integer, Integer> sortKeyModes = new java.util.HashMap<Integer, Integer>();
	private DbKey dbKey;

	public final EventFilter getEventFilter() {
		return eventFilter;
	}

	/** the position of the current record in the data view */
	public final Object getCurrentPosition() {
		// The index is boxed as an Integer; a view that is not a DataView gives null.
		return getDataView() instanceof DataView ? Integer.valueOf(((DataView) getDataView()).getCurrRecIdx()) : null;
	}

	/** keeps the mode of a sort key entry of the current record */
	public final void updateSortKey(int entryIndex, int mode) {
		sortKeyModes.put(entryIndex, mode);
	}

	public final int getSortKeyMode(int entryIndex) {
		Integer mode = sortKeyModes.get(entryIndex);
		return mode != null ? mode.intValue() : 0;
	}

	public final DbKey getDbKey() {
		return dbKey;
	}

	public final void setDbKey(DbKey dbKey) {
		this.dbKey = dbKey;
	}

	// ------------------------------------------------------------------ commands to the server

	/**
	 * runs commands of the task on the server: a command is queued in the
	 * task's commands table and sent with the tasks and commands the mode asks for
	 */
	public class CommandsProcessor {
		/**
		 * Starts as ONLY_COMMANDS until setMode changes it.
		 */
		private ClientBase.TaskCommandMode mode = ClientBase.TaskCommandMode.ONLY_COMMANDS;

		public void setMode(ClientBase.TaskCommandMode mode) {
			this.mode = mode;
		}

		public ClientBase.TaskCommandMode getMode() {
			return mode;
		}

		/** sends the command; the result is the default node, or a node with the error when sending failed */
		public LookupNode execute(com.torrazo.richclient.commands.Command command) {
			// Only commands of the command package type are queued; any command still leads to a
			// send below.
			if (command instanceof com.torrazo.richclient.command.Command)
				getCommandsTable().addCommand((com.torrazo.richclient.command.Command) command);
			// In this mode the command is only queued and nothing is sent.
			if (mode == ClientBase.TaskCommandMode.NO_TASKS_OR_COMMANDS)
				return LookupNode.DEFAULT;
			try {
				// A RuntimeException is logged and turned into a node carrying its message, or its
				// toString when the message is null; success returns the default node.
				getExecutor().execute(mode);
				return LookupNode.DEFAULT;
			} catch (RuntimeException e) {
				Logger.getInstance().writeExceptionToLog(e);
				return new LookupNode(e.getMessage() != null ? e.getMessage() : e.toString());
			}
		}
	}

	private final CommandsProcessor commandsProcessor = new CommandsProcessor();

	public final CommandsProcessor getCommandsProcessor() {
		return commandsProcessor;
	}

	/** the data of the task as the form's controls and the events manager reach it */
	public class DataManager {
		/** the current record of the task's data view, or null */
		public Record getCurrentRecord() {
			// null when the view is not a DataView.
			return getDataView() instanceof DataView ? ((DataView) getDataView()).getCurrRec() : null;
		}

		/** the task's rows are shown in a table (grid) on its form */
		public boolean isGridLayout() {
			return isTableMode();
		}
	}

	/** what a task changed that its context task must take in */
	public static class UpdateInfo {
		private final boolean recordChanged;
		private final boolean modified;

		public UpdateInfo(boolean recordChanged, boolean modified) {
			this.recordChanged = recordChanged;
			this.modified = modified;
		}

		public boolean isRecordChanged() {
			return recordChanged;
		}

		public boolean isModified() {
			return modified;
		}
	}

	/** brings the task up to date with what another task (one it is the context of) changed */
	public class DataUpdater {
		public void update(Task source, UpdateInfo info) {
			// Ignores missing input and updates that come from the task itself.
			if (source == null || info == null || source == Task.this)
				return;
			// Either kind of change raises both flags; nothing here clears them again.
			if (info.isRecordChanged() || info.isModified()) {
				setRecomputeNeeded(true);
				setRefreshNeeded(true);
			}
		}
	}

	private final DataManager dataManager = new DataManager();
	private final DataUpdater dataUpdater = new DataUpdater();

	public final DataManager getDataManager() {
		return dataManager;
	}

	public final DataUpdater getDataUpdater() {
		return dataUpdater;
	}

	/** whether the task's record and fields changed */
	public final UpdateInfo getUpdateInfo() {
		// Counted as modified when the task is dirty or its data view reports a change.
		return new UpdateInfo(isRecordChanged(), isDirty() || hasModifiedFields());
	}

	/**
	 * takes the result of a lookup that the data view cache answered: the task's rows show it and,
	 * unless silent, the node's text goes to the status line
	 */
	public final void applyLookup(LookupNode node, boolean silent) {
		// A null or default node changes nothing; any other node redraws the rows even when
		// silent.
		if (node == null || node.isDefault())
			return;
		refreshRows();
		if (!silent && node.getText() != null)
			displayStatusMessage(node.getText());
	}
}
