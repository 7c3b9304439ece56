/*
 * Wraps another value provider. fetchValues returns whatever the base provider yields, or the
 * inherited implementation when there is no base. For range requests with a non-empty text, it
 * appends one more range on the column's field that spans every value beginning with the text.
 */
package com.torrazo.richclient.engine.dataview.locate.providers;

import com.torrazo.richclient.data.access.cursor.RangeValueType;
import com.torrazo.richclient.engine.data.locate.provider.DcValueProvider;
import com.torrazo.richclient.engine.dataview.locate.columns.DataViewColumn;
import com.torrazo.richclient.engine.dataview.locate.request.DcRequestKind;
import com.torrazo.richclient.value.model.Range;

import java.util.EnumSet;
import java.util.List;

/**
 * Adds to the conditions of a base provider a range on one column that keeps the records whose
 * value starts with the search text (incremental search).
 */
public class SearchValueProvider extends DcValueProvider {
	/** the highest char, closing the range of the values that start with the text */
	private static final char HIGH_CHAR = '\uFFFF';

	private final DcValueProvider baseProvider;
	private final String searchText;
	private final DataViewColumn column;

	public SearchValueProvider(DcValueProvider baseProvider, String searchText, DataViewColumn column) {
		this.baseProvider = baseProvider;
		// A null text becomes empty, which later means no search range is added.
		this.searchText = searchText != null ? searchText : "";
		this.column = column;
	}

	public DcValueProvider getBaseProvider() {
		return baseProvider;
	}

	public String getSearchText() {
		return searchText;
	}

	/**
	 * @return the range of the values that start with the search text
	 */
	public Range createSearchRange() {
		Range range = new Range();
		range.setFieldIndex(column.getFieldIndex());
		range.getFrom().setKind(RangeValueType.RANGE_MIN_MAX);
		range.getFrom().setInclusive(true);
		range.getFrom().getValue().setValue(searchText);
		range.getFrom().getValue().setNull(false);
		range.getTo().setKind(RangeValueType.RANGE_MIN_MAX);
		range.getTo().setInclusive(true);
		range.getTo().getValue().setValue(searchText + HIGH_CHAR);
		range.getTo().getValue().setNull(false);
		return range;
	}

	@Override
	public List<Range> fetchValues(EnumSet<DcRequestKind> kinds) {
		List<Range> result = baseProvider != null ? baseProvider.fetchValues(kinds) : super.fetchValues(kinds);
		// LOCATE-only requests get the base conditions unchanged; the search range is appended to
		// the very list the base returned.
		if (kinds.contains(DcRequestKind.RANGE) && searchText.length() > 0)
			result.add(createSearchRange());
		return result;
	}
}
