/*
 * Fetches records into the data view's cursor in one execute run. execute sets the fetch id,
 * resets the loaded count, works out the start value and positions the lookup module there; for an
 * after-start fetch it skips the starting record. fetchRecords then reads records that pass the
 * lookup module's check until shouldFetch says stop, and reaching the end of the data marks the
 * locator's end. Subclasses change each step through the protected hooks.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.unipaas.management.data.DataRecord;

/**
 * Base of the commands that fetch a chunk of records into the data view: it positions the records
 * scan on the start position, skips the starting record when the fetch kind says so, and reads
 * records that fit the view's ranges until the chunk is full or the data ends.
 */
public abstract class FetchDataViewCommand extends DataViewCommandBase {
	/** where the fetch starts; null until computed */
	protected BinaryValue startPosition;
	/** id of the record the command is about */
	protected int key;
	/** index of the record to load when the fetch ends */
	protected int recordIndex;
	/** the value to locate, null for none */
	protected BinaryValue locateValue;

	private boolean closeView;
	/**
	 * nextRecord reads this flag once and then clears it, so a pending record is read at most
	 * once.
	 */
	private boolean pendingRecord;
	private boolean firstPass = true;
	private boolean repositioning;

	public FetchDataViewCommand(Command command) {
		super(command);
	}

	/**
	 * @return the start position of the fetch: the zero position (the edge of the data) by default
	 */
	protected BinaryValue getStartPosition() {
		// Created on first use and then reused, so later calls return the same instance.
		if (startPosition == null)
			startPosition = new BinaryValue(true);
		return startPosition;
	}

	/**
	 * Set the id of the fetch: by default the record key of the command
	 */
	protected void initFetchSid() {
		getRecords().setSid(key);
	}

	protected FetchKind getFetchKind() {
		return FetchKind.ON_STARTING_RECORD;
	}

	/**
	 * @return true when the ranges must be evaluated again before the fetch
	 */
	protected boolean isRefreshRequired() {
		return false;
	}

	/**
	 * @param closeView
	 *            true to end the scan of the records once the chunk is fetched
	 */
	protected void setCloseView(boolean closeView) {
		this.closeView = closeView;
	}

	protected boolean isCloseView() {
		return closeView;
	}

	/**
	 * @return true when only the current record is fetched again (after the starting record)
	 */
	protected boolean isCurrentRecordOnly() {
		return getFetchKind() == FetchKind.AFTER_STARTING_RECORD;
	}

	/**
	 * @return the chunk size of the fetch: the view state's, taken from the task
	 */
	private int getChunkSize() {
		// With no view state or no task the chunk is one record. Otherwise the state is refreshed
		// from the task on every call, so a changed chunk size takes effect at once.
		if (getViewState() == null || getTask() == null)
			return 1;
		getViewState().updateFromTask(getTask());
		return getViewState().getChunkSize();
	}

	/**
	 * @param sid
	 *            the id of the fetch
	 * @return true while records are to be read: the data has not ended and the chunk is not full
	 */
	protected boolean shouldFetch(int sid) {
		if (getRecords().isEndOfData())
			return false;
		// A fetch of the current record only stops after one record, whatever the chunk size. With
		// chunk size 10 and 3 records loaded, the normal case reads on while this one stops.
		if (isCurrentRecordOnly())
			return getRecords().getLoadedCount() < 1;
		return getRecords().getLoadedCount() < getChunkSize();
	}

	/**
	 * The first chunk is in the records already: go on reading while the data has not ended
	 */
	protected boolean continueFromCache() {
		return !getRecords().isEndOfData() && getRecords().getLoadedCount() < getChunkSize();
	}

	/**
	 * @return the next record that fits the view's ranges, or null at the end of the data
	 */
	protected DataRecord fetchNextRecord() {
		while (true) {
			DataRecord record = getRecords().nextRecord(isSearching());
			if (record == null)
				return null;
			// A record that fails the lookup module's check is passed over and the next one is
			// read; only a null read ends the loop.
			if (getLookupModule().check(record).isSuccess())
				return record;
		}
	}

	/**
	 * Read the records of the chunk
	 */
	protected TreeNode fetchRecords() {
		int sid = getRecords().getSid();
		// The fetch id is read once and handed to shouldFetch on each pass; the base version
		// ignores it.
		while (shouldFetch(sid)) {
			if (fetchNextRecord() == null)
				break;
		}
		return new LookupNode();
	}

	/**
	 * In create mode no record is fetched: the scan starts over empty
	 */
	protected TreeNode executeCreateMode() {
		// End of data is set after the reset, so a following shouldFetch returns false at once.
		getRecords().reset();
		getRecords().setEndOfData(true);
		return new LookupNode();
	}

	/**
	 * @return the value to position the scan on: the start position unless overridden
	 */
	protected BinaryValue getLocateValue() {
		return getStartPosition();
	}

	/**
	 * @return where the scan stands relative to the start record
	 */
	protected FetchKind getPosition() {
		return getFetchKind();
	}

	/**
	 * @return true when the loop over the records is done
	 */
	protected boolean isDone(int processed) {
		// For example, with chunk size 10, processed 10 ends the loop, and so does reaching the
		// locator's limit before that.
		return processed >= getChunkSize() || isAtLimit();
	}

	protected final boolean isAtLimit() {
		// Reading backward, the limit is the locator's start; reading forward, it is the locator's
		// end.
		return isSearching() ? getLocator().isBof() : getLocator().isEof();
	}

	protected boolean isPendingRecord() {
		return pendingRecord;
	}

	protected void setPendingRecord(boolean pendingRecord) {
		this.pendingRecord = pendingRecord;
	}

	protected boolean isFirstPass() {
		return firstPass;
	}

	protected void setFirstPass(boolean firstPass) {
		this.firstPass = firstPass;
	}

	protected boolean isRepositioning() {
		return repositioning;
	}

	protected void setRepositioning(boolean repositioning) {
		this.repositioning = repositioning;
	}

	/**
	 * Read the next record (the pending one first) and check it against the ranges
	 * 
	 * @return the record, or null when it does not fit
	 */
	protected DataRecord nextRecord() {
		DataRecord record = getRecordLoader().readRecord(isPendingRecord());
		setPendingRecord(false);
		// The check also runs on a null read. On failure, a null read marks the locator's end and
		// a real record is released to the loader; null is returned either way.
		OperationResult checkResult = getLookupModule().getRecordChecker().check(record);
		if (!checkResult.isSuccess()) {
			if (record == null)
				getLocator().markEnd(isSearching());
			else
				getRecordLoader().releaseRecord(record);
			record = null;
		}
		return record;
	}

	/**
	 * Position the records scan on the locate value and read the chunk
	 */
	@Override
	public TreeNode execute() {
		initFetchSid();
		// The loaded count is reset before locating, so shouldFetch counts only this run's
		// records.
		getRecords().resetLoaded(isSearching());
		BinaryValue start = getLocateValue();
		// && binds first here. The ranges are rebuilt when there is no start value, or when a
		// refresh is required and the start is zero, and only if a runtime model exists.
		if ((start == null || isRefreshRequired() && start.isZero()) && getRuntimeView() != null)
			start = getRuntimeView().getRangeBuilder().buildRange(isRefreshRequired(), getStartPosition(),
					getRuntimeView().getRangeBuilder().getRequestKinds());
		// If the range builder also gives null, the default start position is used.
		if (start == null)
			start = getStartPosition();
		OperationResult located = getLookupModule().locateStart(isSearching(), start);
		// A failed locate ends the data, the locator and the fetch, and the failed OperationResult
		// itself is returned as the TreeNode.
		if (!located.isSuccess()) {
			getRecords().setEndOfData(true);
			getLocator().markEnd(isSearching());
			getLookupModule().endFetch();
			return located;
		}
		if (getPosition() == FetchKind.AFTER_STARTING_RECORD && !start.isZero()) {
			// the starting record was fetched before: skip it
			getRecords().nextRecord(isSearching());
			// The loaded count is reset again so the skipped record is not counted. At a zero
			// start nothing is skipped.
			getRecords().resetLoaded(isSearching());
		}
		TreeNode result = fetchRecords();
		if (getRecords().isEndOfData())
			getLocator().markEnd(isSearching());
		// endFetch runs only when close view is set; other fetches leave the lookup module's fetch
		// open.
		if (isCloseView())
			getLookupModule().endFetch();
		return result;
	}
}
