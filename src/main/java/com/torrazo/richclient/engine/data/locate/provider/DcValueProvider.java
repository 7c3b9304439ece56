/*
 * Holds two condition lists, ranges and locates. Callers select them by request kind through
 * fetchValues, which returns a new list with ranges before locates. createValues copies every
 * Range for a query to own, and hasConditions tests whether the selection is non-empty. Subclasses
 * change the source by overriding getRanges and getLocates.
 */
package com.torrazo.richclient.engine.data.locate.provider;

import com.torrazo.richclient.engine.dataview.locate.request.DcRequestKind;
import com.torrazo.richclient.value.model.Range;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Provides the range and locate conditions of a data view: the ranges that limit the records and
 * the ranges that position on a record.
 */
public class DcValueProvider {
	private final List<Range> ranges;
	private final List<Range> locates;

	public DcValueProvider() {
		this(new ArrayList<Range>(), new ArrayList<Range>());
	}

	public DcValueProvider(List<Range> ranges, List<Range> locates) {
		// Null lists become empty ones, so the getters never return null.
		this.ranges = ranges != null ? ranges : new ArrayList<Range>();
		this.locates = locates != null ? locates : new ArrayList<Range>();
	}

	protected List<Range> getRanges() {
		return ranges;
	}

	protected List<Range> getLocates() {
		return locates;
	}

	/**
	 * @return true when the provider has conditions of the given kinds
	 */
	public boolean hasConditions(EnumSet<DcRequestKind> kinds) {
		// Builds the full selection just to test whether it is empty.
		return !fetchValues(kinds).isEmpty();
	}

	/**
	 * @return the conditions of the given kinds: ranges first, then locates
	 */
	public List<Range> fetchValues(EnumSet<DcRequestKind> kinds) {
		// A new list on every call, but it holds the same Range objects as the provider.
		List<Range> result = new ArrayList<Range>();
		if (kinds.contains(DcRequestKind.RANGE))
			result.addAll(getRanges());
		if (kinds.contains(DcRequestKind.LOCATE))
			result.addAll(getLocates());
		return result;
	}

	/**
	 * @return copies of the conditions of the given kinds, for a query to own
	 */
	public List<Range> createValues(EnumSet<DcRequestKind> kinds) {
		List<Range> result = new ArrayList<Range>();
		for (Range range : fetchValues(kinds))
			result.add(new Range(range));
		return result;
	}
}
