/*
 * Holds the command that a data view command was built from, and gives subclasses shortcuts into
 * the data view that DataViewCommand supplies through getDataView: its task, range state model,
 * range list, cursor and view state. The records scan, the record loader and the lookup module are
 * one cursor under three names. The record locator is picked once from the model and kept. toRange
 * converts a task's locate range into a value-model Range.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.data.locate.DataModel;
import com.torrazo.richclient.data.locate.RowCache;
import com.torrazo.richclient.datacache.DcDataView;
import com.torrazo.richclient.dataview.datacache.command.DataViewCommand;
import com.torrazo.richclient.engine.dataview.locate.locators.RecordLocator;
import com.torrazo.richclient.local.data.locate.search.SearchManager;
import com.torrazo.richclient.data.access.cursor.RangeValueType;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.value.model.BoundaryValue;
import com.torrazo.richclient.value.model.Range;
import com.torrazo.richclient.sources.SourceManager;

/**
 * Base of the data view commands that DataViewCommandFactory creates from the commands the task
 * receives. It gives the commands the task, the data view, its runtime model, its keys, its
 * records scan and its state, and the local manager of the data sources.
 */
public abstract class DataViewCommandBase extends DataViewCommand {
	private final Command command;
	/**
	 * The constructor does not set this; it stays null until setLocalManager is called, and
	 * subclasses pass it on to table operations.
	 */
	private SourceManager localManager;
	/**
	 * Filled on the first getLocator call and reused for the rest of this command's life.
	 */
	private RecordLocator locator;

	public DataViewCommandBase(Command command) {
		this.command = command;
	}

	/**
	 * @return the command this data view command runs
	 */
	public Command getCommand() {
		return command;
	}

	public SourceManager getLocalManager() {
		return localManager;
	}

	public void setLocalManager(SourceManager localManager) {
		this.localManager = localManager;
	}

	/**
	 * @return the task whose data view the command runs on
	 */
	protected Task getTask() {
		// Null when no data view is attached, so callers check getTask before using it.
		return getDataView() != null ? getDataView().getTask() : null;
	}

	/**
	 * @return the cursor data view the command runs on
	 */
	protected DcDataView getLocalDataView() {
		return getDataView();
	}

	/**
	 * @return the runtime model of the data view, created for the task when missing
	 */
	protected DataModel getRuntimeView() {
		DcDataView view = getDataView();
		// When the view has no range state yet, its own task is set on it again before the state
		// is read. With no task, the state is read as it is and may be null, which callers such as
		// PrepareTask check.
		if (view.getRangeState() == null && getTask() != null)
			view.setTask(getTask());
		return view.getRangeState();
	}

	/**
	 * @return the keys of the records, by record
	 */
	protected RowCache getKeyRanges() {
		return getDataView().getRangeList();
	}

	/**
	 * @return the records scan of the data view
	 */
	protected ViewCursor getRecords() {
		// getRecords, getRecordLoader and getLookupModule all return the view's one cursor, so its
		// position and loaded count are shared among them.
		return getDataView().getCursor();
	}

	protected ViewCursor getRecordLoader() {
		return getDataView().getCursor();
	}

	protected ViewCursor getLookupModule() {
		return getDataView().getCursor();
	}

	protected ViewState getViewState() {
		return getDataView().getViewState();
	}

	protected SearchManager getSearchManager() {
		return getLookupModule().getSearchManager();
	}

	/**
	 * @return the locator that checks the records: the client one when the task has no server
	 *         view, else the server one. It is kept for the command's run.
	 */
	protected RecordLocator getLocator() {
		if (locator == null) {
			// With no range state model a fresh RecordLocator is used; otherwise isClientLocate
			// picks the model's client or server locator.
			DataModel model = getRuntimeView();
			if (model == null)
				locator = new RecordLocator();
			else
				locator = model.isClientLocate() ? model.getClientLocator() : model.getServerLocator();
		}
		return locator;
	}

	/**
	 * @return true when the records are read backward
	 */
	protected boolean isSearching() {
		return false;
	}

	/**
	 * @return the range of a locate range of the task: on its field (1-based in the locate range,
	 *         0-based in the range), with its bounds
	 */
	protected static Range toRange(Task.LocateRange locate) {
		Range range = new Range();
		// The locate range numbers fields from 1 and the Range numbers them from 0, so field 3
		// becomes index 2.
		range.setFieldIndex(locate.getFld() - 1);
		setBound(range.getFrom(), locate.getMin(), locate.isNullMin(), locate.isMinUnbounded());
		setBound(range.getTo(), locate.getMax(), locate.isNullMax(), locate.isMaxUnbounded());
		return range;
	}

	private static void setBound(BoundaryValue bound, String value, boolean isNull, boolean unbounded) {
		bound.setInclusive(true);
		// Both bounds are always inclusive. An unbounded side gets RANGE_NO_VAL and its value is
		// left as it was.
		if (unbounded) {
			bound.setKind(RangeValueType.RANGE_NO_VAL);
			return;
		}
		bound.setKind(RangeValueType.RANGE_MIN_MAX);
		// A null bound stores a null value with the null flag set and ignores the given string;
		// for example, min "5" with isNullMin true gives a null lower bound.
		bound.getValue().setNull(isNull);
		bound.getValue().setValue(isNull ? null : value);
	}
}
