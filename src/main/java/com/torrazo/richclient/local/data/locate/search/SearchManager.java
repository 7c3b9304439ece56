/*
 * Filters records through two lists of conditions, then passes the accepted ones to one handler
 * and counts them. Range conditions are tested before locate conditions, and each call may skip
 * either list, so one manager serves scans that need only one of them.
 */
package com.torrazo.richclient.local.data.locate.search;

import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.value.model.ErrorCode;
import com.torrazo.unipaas.management.data.DataRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides whether a record that a local scan reached is one the command wants: it passes the
 * range conditions, the locate conditions, and is then handed to the record handler.
 */
public class SearchManager {

	/**
	 * A condition on a record.
	 */
	public interface RecordCondition {
		boolean accept(DataRecord record);
	}

	/**
	 * Receives each record that passed the conditions.
	 */
	public interface RecordHandler {
		OperationResult process(DataRecord record);
	}

	private final List<RecordCondition> rangeConditions = new ArrayList<RecordCondition>();
	private final List<RecordCondition> locateConditions = new ArrayList<RecordCondition>();
	private RecordHandler handler;
	/**
	 * Counts accepted records across all calls; nothing in this class resets it, and
	 * clearLocateConditions leaves it as it is.
	 */
	private int processedCount;

	public void addRangeCondition(RecordCondition condition) {
		rangeConditions.add(condition);
	}

	public void addLocateCondition(RecordCondition condition) {
		locateConditions.add(condition);
	}

	public void clearLocateConditions() {
		locateConditions.clear();
	}

	public void setHandler(RecordHandler handler) {
		this.handler = handler;
	}

	public int getProcessedCount() {
		return processedCount;
	}

	/**
	 * @param checkRange
	 *            the range conditions must hold
	 * @param checkLocate
	 *            the locate conditions must hold
	 * @param checkOnly
	 *            only check the record; the handler is not called
	 * @return success when the record was accepted (and handled), NO_RECORD otherwise
	 */
	public OperationResult processRecord(DataRecord record, boolean checkRange, boolean checkLocate, boolean checkOnly) {
		if (record == null)
			return new OperationResult(ErrorCode.NO_RECORD);
		if (checkRange && !acceptAll(rangeConditions, record))
			return new OperationResult(ErrorCode.NO_RECORD);
		if (checkLocate && !acceptAll(locateConditions, record))
			return new OperationResult(ErrorCode.NO_RECORD);
		// With no handler set, an accepted record counts as processed and succeeds, just like a
		// check-only call.
		if (checkOnly || handler == null) {
			processedCount++;
			return new OperationResult();
		}
		OperationResult result = handler.process(record);
		// A handler result that is not a success is returned unchanged and is not counted.
		if (result.isSuccess())
			processedCount++;
		return result;
	}

	private static boolean acceptAll(List<RecordCondition> conditions, DataRecord record) {
		// An empty list accepts every record; the first failing condition ends the loop, so later
		// ones are not called.
		for (RecordCondition condition : conditions)
			if (!condition.accept(record))
				return false;
		return true;
	}
}
