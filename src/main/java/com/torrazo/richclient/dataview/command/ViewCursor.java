/*
 * Scans the rows of the task's DataView by index. The DataView is reached through
 * view.getContext() on every call, so the cursor always sees the current rows. locateStart or
 * locateRecord puts scanIndex one step before the target, so the next nextRecord or readRecord
 * returns the target first. Each read moves one row in the stored direction, counts it and makes
 * it current. Reading past either end sets endOfData, and onChunkFetched clears it again.
 * completeFetch and the move methods push the current record back into the DataView. getFetchInfo,
 * getFlags, getCursor and getRecordChecker all return this, so each command role shares the same
 * state.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.data.locate.DataModel;
import com.torrazo.richclient.datacache.DcDataView;
import com.torrazo.richclient.local.data.locate.search.SearchManager;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.value.model.ErrorCode;
import com.torrazo.unipaas.management.data.DataRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Scan over the records of a task's data view for the data view commands: it reads the records
 * one by one forward or backward from a start position, keeps the current record, the number of
 * records loaded and the end-of-data flag, and checks each record against the view's ranges.<br>
 * It serves the commands as their records (getRecords), their record loader and their lookup
 * module with its cursor.
 */
public class ViewCursor {
	/**
	 * May be null; every access goes through getData or a null check, so a null view behaves as an
	 * empty view.
	 */
	private final DcDataView view;
	/** index (in the records of the data view) of the record last read, -1 before the first */
	private int scanIndex = -1;
	/**
	 * Set only by locateStart; while it is -1, getStartRecord returns null through the bounds
	 * check in recordAt.
	 */
	private int startIndex = -1;
	/**
	 * Direction used by readRecord and locateRecord; resetLoaded and locateStart set it.
	 */
	private boolean backward;
	/**
	 * Counts the records nextRecord returned since the last reset or resetLoaded.
	 */
	private int loaded;
	private int sid;
	private boolean endOfData;
	private boolean recordsetReady;
	private boolean remapMode;
	private boolean scanning;
	/**
	 * Overrides the DataView's own current record; while it is null, getCurrentRecord falls back
	 * to the DataView's.
	 */
	private DataRecord currentRecord;
	private SearchManager searchManager;
	private final List<Object> positionNodes = new ArrayList<Object>();
	private final List<Object> tableSpecs = new ArrayList<Object>();
	/**
	 * Positions collected by addPositions; they reach positionNodes only when fetchPositions runs.
	 */
	private final List<Object> pendingPositions = new ArrayList<Object>();
	private int chunksFetched;

	public ViewCursor(DcDataView view) {
		this.view = view;
	}

	/**
	 * A null view or a null context gives null, and every caller treats that as an empty view.
	 * Otherwise the context's data view is cast to DataView.
	 */
	private DataView getData() {
		if (view == null || view.getContext() == null)
			return null;
		return (DataView) view.getContext().getDataView();
	}

	private int getCount() {
		DataView data = getData();
		return data != null ? data.getRowCount() : 0;
	}

	/**
	 * A null return for any index outside 0..rowCount-1 is how nextRecord detects the end of the
	 * data.
	 */
	private DataRecord recordAt(int index) {
		DataView data = getData();
		if (data == null || index < 0 || index >= data.getRowCount())
			return null;
		return data.getRecByIdx(index);
	}

	/**
	 * Looks the record up by its id, not by object identity, so an equal-id record from another
	 * read still maps to its row.
	 */
	private int indexOf(DataRecord record) {
		DataView data = getData();
		return data != null && record != null ? data.getRecIdx(record.getId()) : -1;
	}

	// ---------------------------------------------------------------- records

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	/**
	 * Start over: no current record, nothing read or loaded, not at the end of the data
	 */
	public void reset() {
		// Leaves the direction, sid, position lists, chunk count, recordset-ready and remap flags
		// as they are; destroyRecords also clears the positions.
		scanIndex = -1;
		startIndex = -1;
		loaded = 0;
		endOfData = false;
		currentRecord = null;
		scanning = false;
	}

	/**
	 * Returns the DataView's current record only while the cursor holds none of its own.
	 */
	public DataRecord getCurrentRecord() {
		if (currentRecord == null) {
			DataView data = getData();
			return data != null ? data.getCurrRecord() : null;
		}
		return currentRecord;
	}

	/**
	 * A record not found in the view still becomes current, but scanIndex keeps its old value.
	 */
	public void setCurrentRecord(DataRecord record) {
		currentRecord = record;
		int index = indexOf(record);
		if (index >= 0)
			scanIndex = index;
	}

	/**
	 * Make the record with the given id current; Integer.MIN_VALUE leaves no record current
	 */
	public void setCurrentRecordId(int id) {
		// An id not present in the view also clears the current record, and leaves scanIndex
		// unchanged.
		DataView data = getData();
		if (id == Integer.MIN_VALUE || data == null) {
			currentRecord = null;
			return;
		}
		int index = data.getRecIdx(id);
		currentRecord = index >= 0 ? data.getRecByIdx(index) : null;
		if (index >= 0)
			scanIndex = index;
	}

	public void clearCurrent() {
		currentRecord = null;
	}

	/**
	 * Read the next record in the scan direction
	 * 
	 * @return the record, or null at the end of the data
	 */
	public DataRecord nextRecord(boolean reverse) {
		// Example with 3 rows: from scanIndex -1 a forward read returns row 0, and a reverse read
		// starts at row 2. Forward from row 2 asks for row 3, gets null and sets endOfData.
		int next = reverse ? scanIndex - 1 : scanIndex + 1;
		if (scanIndex < 0 && reverse)
			next = getCount() - 1;
		DataRecord record = recordAt(next);
		if (record == null) {
			endOfData = true;
			return null;
		}
		// scanIndex moves only on success, so every later read at an edge keeps returning null.
		scanIndex = next;
		currentRecord = record;
		loaded++;
		return record;
	}

	public ViewCursor getFetchInfo() {
		return this;
	}

	public ViewCursor getFlags() {
		return this;
	}

	public boolean isEndOfData() {
		return endOfData;
	}

	public void setEndOfData(boolean endOfData) {
		this.endOfData = endOfData;
	}

	/**
	 * A chunk of records was fetched: the scan goes on from the records fetched
	 */
	public void onChunkFetched() {
		// Clears endOfData so that a loop that stopped at the old last row reads on into the new
		// rows.
		chunksFetched++;
		endOfData = false;
	}

	public int getChunksFetched() {
		return chunksFetched;
	}

	/**
	 * The fetch is over: the record read last becomes the data view's current one
	 */
	public void completeFetch() {
		// The record is pushed back only if it is a Record and still has a row in the view, so a
		// record that has left the view never becomes current.
		scanning = false;
		DataView data = getData();
		if (data != null && currentRecord instanceof Record && indexOf(currentRecord) >= 0)
			data.setCurrentRecord((Record) currentRecord);
	}

	// ---------------------------------------------------------------- record loader

	/**
	 * Start counting the loaded records again, reading in the given direction
	 */
	public void resetLoaded(boolean reverse) {
		loaded = 0;
		backward = reverse;
	}

	public int getLoadedCount() {
		return loaded;
	}

	public void releaseRecord(DataRecord record) {
		// The current record is never released, because the cursor still refers to it.
		if (record != null && record != currentRecord)
			record.release();
	}

	/**
	 * Make the record with the given id the data view's current record
	 */
	public void moveToRecord(int recordId) {
		// For an unknown id the cursor's current record becomes null, and the DataView keeps its
		// own current record.
		setCurrentRecordId(recordId);
		DataView data = getData();
		if (data != null && currentRecord instanceof Record)
			data.setCurrentRecord((Record) currentRecord);
	}

	/**
	 * Make the record at the given index the data view's current record
	 */
	public void moveToIndex(int index) {
		// An index with no row does nothing.
		DataRecord record = recordAt(index);
		if (record != null)
			moveToRecord(record.getId());
	}

	/**
	 * Make the record at the given index current
	 * 
	 * @return the result: an error node when there is no record at the index
	 */
	public TreeNode loadRecord(int index) {
		// Index 0 with no row there, which means an empty view or no DataView, falls back to the
		// current record. Any other missing index gives NO_RECORD.
		DataRecord record = recordAt(index);
		if (record == null && index == 0)
			record = getCurrentRecord();
		if (record == null)
			return new LookupNode(ErrorCode.NO_RECORD.name());
		moveToRecord(record.getId());
		return new LookupNode();
	}

	/**
	 * Read a record: the pending one (read already but not processed) or the next one
	 */
	public DataRecord readRecord(boolean pending) {
		// With pending set, the same record comes back without moving the scan or counting it
		// again.
		if (pending && currentRecord != null)
			return currentRecord;
		return nextRecord(backward);
	}

	/**
	 * @return the record the scan started on
	 */
	public DataRecord getStartRecord() {
		return recordAt(startIndex);
	}

	// ---------------------------------------------------------------- lookup module

	public List<Object> getPositionNodes() {
		return positionNodes;
	}

	public List<Object> getTableSpecs() {
		return tableSpecs;
	}

	public SearchManager getSearchManager() {
		return searchManager;
	}

	public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}

	/**
	 * Ask for the given record positions (a list of them, or one position)
	 */
	public void addPositions(Object positions) {
		// A null argument is ignored. Elements of a list are appended one by one, and duplicates
		// are kept.
		if (positions instanceof List)
			pendingPositions.addAll((List<?>) positions);
		else if (positions != null)
			pendingPositions.add(positions);
	}

	/**
	 * Take the positions asked for as the position nodes of the scan
	 */
	public void fetchPositions() {
		// With nothing pending, the previous position nodes stay in place instead of being
		// emptied.
		if (!pendingPositions.isEmpty()) {
			positionNodes.clear();
			positionNodes.addAll(pendingPositions);
			pendingPositions.clear();
		}
	}

	public ViewCursor getCursor() {
		return this;
	}

	public boolean isRecordsetReady() {
		return recordsetReady;
	}

	public void setRecordsetReady(boolean recordsetReady) {
		this.recordsetReady = recordsetReady;
	}

	/**
	 * @return true while the records are being mapped again (positions refreshed); reaching the end
	 *         of the data then does not mark the edge
	 */
	public boolean isRemapMode() {
		return remapMode;
	}

	public void setRemapMode(boolean remapMode) {
		this.remapMode = remapMode;
	}

	public void clearCache() {
		// Clears the view's range list in place, so every holder of that list sees it empty.
		if (view != null && view.getRangeList() != null)
			view.getRangeList().clear();
	}

	/**
	 * Drop the records read by the scan
	 */
	public void destroyRecords() {
		// Also runs reset, so the current record, counters and end flag start over.
		positionNodes.clear();
		pendingPositions.clear();
		reset();
	}

	/**
	 * Position the scan for reading from the start position: the record whose key is the start
	 * position, or the first (last, when reading backward) record for the zero position
	 */
	public OperationResult locateStart(boolean reverse, BinaryValue start) {
		// Empty view: NO_RECORD with endOfData set. A key that matches no row also gives
		// NO_RECORD, but leaves endOfData false and startIndex unchanged.
		backward = reverse;
		scanning = true;
		endOfData = false;
		int count = getCount();
		if (count == 0) {
			endOfData = true;
			return new OperationResult(ErrorCode.NO_RECORD);
		}
		int index = -1;
		// A key is searched only when a range state can build row keys; otherwise the scan starts
		// at the first or last row. The search goes row by row, and the first row whose key equals
		// the start wins.
		if (start != null && !start.isZero() && view != null && view.getRangeState() != null) {
			for (int i = 0; i < count; i++) {
				DataRecord record = recordAt(i);
				if (record instanceof Record
						&& start.equals(view.getRangeState().getKeyBuilder().buildKey((Record) record))) {
					index = i;
					break;
				}
			}
			if (index < 0)
				return new OperationResult(ErrorCode.NO_RECORD);
		}
		if (index < 0)
			index = reverse ? count - 1 : 0;
		// Example: 5 rows read backward with no key gives index 4 and scanIndex 5, so the first
		// reverse read returns row 4.
		startIndex = index;
		// the scan reads the start record first
		scanIndex = reverse ? index + 1 : index - 1;
		return new OperationResult();
	}

	/**
	 * Position the scan on the given record: it is read again next
	 */
	public OperationResult locateRecord(DataRecord record) {
		int index = indexOf(record);
		if (index < 0)
			return new OperationResult(ErrorCode.NO_RECORD);
		// Uses the direction stored by the last locateStart or resetLoaded, so the next read in
		// that direction returns this record again.
		scanIndex = backward ? index + 1 : index - 1;
		return new OperationResult();
	}

	public void endFetch() {
		scanning = false;
	}

	public boolean isScanning() {
		return scanning;
	}

	public ViewCursor getRecordChecker() {
		return this;
	}

	/**
	 * Check a record read by the scan against the ranges of the view
	 * 
	 * @return success, or NO_RECORD for a missing record or one out of the ranges
	 */
	public OperationResult check(DataRecord record) {
		// With no range state, every non-null record passes.
		if (record == null)
			return new OperationResult(ErrorCode.NO_RECORD);
		DataModel model = view != null ? view.getRangeState() : null;
		if (model != null && !model.fitsRange(record))
			return new OperationResult(ErrorCode.NO_RECORD);
		return new OperationResult();
	}
}
