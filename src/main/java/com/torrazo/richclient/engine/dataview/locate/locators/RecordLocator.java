/*
 * Holds a list of Range conditions and tests a record against them field by field, by string
 * comparison on each boundary; a record passes only when every condition admits its value on both
 * sides. A records view and a row-key cache, given through setCache, let it map a locate key to
 * the record's 1-based position. Without that cache findInCache and fillLocateValue find nothing.
 * The bof and eof flags are only stored here, through markEnd or the setters.
 */
package com.torrazo.richclient.engine.dataview.locate.locators;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.data.access.cursor.RangeValueType;
import com.torrazo.richclient.data.locate.RowCache;
import com.torrazo.richclient.data.locate.RowKey;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.value.model.BoundaryValue;
import com.torrazo.richclient.value.model.Range;
import com.torrazo.unipaas.management.data.DataRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks records against locate conditions (ranges on fields) and keeps the edges reached while
 * scanning: bof when the scan reached the first record, eof when it reached the last.
 */
public class RecordLocator {
	/**
	 * Returned live by getConditions, so ColumnLocatorBuilder adds to it directly; the list
	 * constructor adds the given entries to its own list instead.
	 */
	private final List<Range> conditions = new ArrayList<Range>();
	private boolean bof;
	private boolean eof;
	private DataView records;
	private RowCache keys;

	public RecordLocator() {
	}

	public RecordLocator(List<Range> conditions) {
		if (conditions != null)
			this.conditions.addAll(conditions);
	}

	public List<Range> getConditions() {
		return conditions;
	}

	/**
	 * Set the records cache and the keys of the records, used to find a locate value in the cache
	 */
	public void setCache(DataView records, RowCache keys) {
		this.records = records;
		this.keys = keys;
	}

	public boolean isBof() {
		return bof;
	}

	public void setBof(boolean bof) {
		this.bof = bof;
	}

	public boolean isEof() {
		return eof;
	}

	public void setEof(boolean eof) {
		this.eof = eof;
	}

	/**
	 * Marks that no more records are in the search direction
	 * 
	 * @param backward
	 *            true when searching backward
	 */
	public void markEnd(boolean backward) {
		if (backward)
			bof = true;
		else
			eof = true;
	}

	/**
	 * Check whether the record fits all the conditions
	 */
	public LocateResult evaluate(DataRecord record) {
		return evaluate(record, true, false, false);
	}

	/**
	 * Check whether the record fits the conditions
	 * 
	 * @param record
	 *            the record to check
	 * @param checkRange
	 *            check the conditions at all; false accepts every record
	 * @param partial
	 *            accept an alpha value that only starts with the lower boundary
	 * @param reversed
	 *            the record was read backward: boundaries are swapped
	 */
	public LocateResult evaluate(DataRecord record, boolean checkRange, boolean partial, boolean reversed) {
		if (record == null)
			return new LocateResult(false, 0);
		// With checkRange false the conditions are skipped, and the record's id is returned as the
		// found index.
		if (!checkRange)
			return new LocateResult(true, record.getId());
		for (Range range : conditions) {
			String value = record.getValue(range.getFieldIndex());
			// With reversed set, To is checked as the lower limit and From as the upper one.
			BoundaryValue low = reversed ? range.getTo() : range.getFrom();
			BoundaryValue high = reversed ? range.getFrom() : range.getTo();
			// The first failing condition ends the check; with no conditions at all, every
			// non-null record matches.
			if (!fitsLow(value, low, partial) || !fitsHigh(value, high, partial))
				return new LocateResult(false, 0);
		}
		return new LocateResult(true, record.getId());
	}

	/**
	 * A boundary counts only when it is present, not RANGE_NO_VAL, not discarded and holds a
	 * non-null value; any other boundary leaves that side open.
	 */
	private static boolean hasBound(BoundaryValue bound) {
		return bound != null && bound.getKind() != RangeValueType.RANGE_NO_VAL && !bound.isDiscarded()
				&& bound.getValue() != null && !bound.getValue().isNull() && bound.getValue().getValue() != null;
	}

	private static boolean fitsLow(String value, BoundaryValue bound, boolean partial) {
		if (!hasBound(bound))
			return true;
		if (value == null)
			return false;
		String limit = bound.getValue().getValue().toString();
		// Comparison uses String.compareTo on the limit's toString(), so "10" sorts before "9";
		// partial lets a value that starts with the limit pass outright.
		if (partial && value.startsWith(limit))
			return true;
		int cmp = value.compareTo(limit);
		return bound.isInclusive() ? cmp >= 0 : cmp > 0;
	}

	private static boolean fitsHigh(String value, BoundaryValue bound, boolean partial) {
		if (!hasBound(bound))
			return true;
		if (value == null)
			return false;
		String limit = bound.getValue().getValue().toString();
		// Partial matters most here: with upper limit "ab", the value "abz" compares greater and
		// fails, but with partial it starts with "ab" and passes.
		if (partial && value.startsWith(limit))
			return true;
		int cmp = value.compareTo(limit);
		return bound.isInclusive() ? cmp <= 0 : cmp < 0;
	}

	/**
	 * @return true when the located edge (the start or end of the data) is the locate value itself,
	 *         i.e. the scan stands on the record that holds it
	 */
	public boolean isOnLocateValue(BinaryValue locateValue) {
		// A null or zero value is never on the edge; any other value is looked up with source -1.
		if (locateValue == null || locateValue.isZero())
			return false;
		return findInCache(locateValue, -1).isSuccess();
	}

	/**
	 * Look for the record whose key is the given value in the records cache
	 * 
	 * @param locateValue
	 *            the key to look for
	 * @param sourceId
	 *            the source of the key, -1 for any
	 * @return the result, with the 1-based index of the record in the cache or 0 when not found
	 */
	public LocateResult findInCache(BinaryValue locateValue, int sourceId) {
		// Every missing piece fails the same way: no value, a zero value, no key cache, or a key
		// the cache does not hold.
		if (locateValue == null || locateValue.isZero() || keys == null || !keys.containsEntry(locateValue))
			return new LocateResult(false, 0);
		RowKey key = keys.findKey(locateValue, sourceId);
		// The key's record index goes through records.getRecIdx; a result below 0, or no records
		// view, is a failure, and a result of 4 is reported as index 5.
		int index = records != null ? records.getRecIdx(key.getRecordIndex()) : -1;
		return index >= 0 ? new LocateResult(true, index + 1) : new LocateResult(false, 0);
	}

	/**
	 * Put the key of the given record into the locate value
	 * 
	 * @param key
	 *            the record
	 * @param value
	 *            in: the current locate value; out: the record's key, unchanged when the record
	 *            has no key
	 */
	public void fillLocateValue(RowKey key, Ref<BinaryValue> value) {
		if (keys == null)
			return;
		Ref<BinaryValue> found = new Ref<BinaryValue>(null);
		// Only a found, non-null key replaces the value, and what is stored is the result of
		// found.value.copy(), not the cached object.
		if (keys.tryGet(key, found) && found.value != null)
			value.value = found.value.copy();
	}
}
