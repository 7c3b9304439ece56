/*
 * Turns a column and a search text into a RecordLocator: the text becomes one inclusive range on
 * the column's field. The runtime view's records and the data view's range list become the
 * locator's cache when both setters were called before build().
 */
package com.torrazo.richclient.engine.dataview.locate.locators;

import com.torrazo.richclient.data.access.cursor.RangeValueType;
import com.torrazo.richclient.data.locate.DataModel;
import com.torrazo.richclient.datacache.DcDataView;
import com.torrazo.richclient.engine.dataview.locate.columns.DataViewColumn;
import com.torrazo.richclient.value.model.Range;

/**
 * Builds a locator that finds the records whose value in one column starts with a search text;
 * used for columns the cursor can't search (virtual and linked ones), which are checked on the
 * records themselves.
 */
public class ColumnLocatorBuilder {
	private final DataViewColumn column;
	private final String searchText;
	private DcDataView dataView;
	private DataModel runtimeView;

	public ColumnLocatorBuilder(DataViewColumn column, String searchText) {
		this.column = column;
		this.searchText = searchText != null ? searchText : "";
	}

	public void setDataView(DcDataView dataView) {
		this.dataView = dataView;
	}

	public void setRuntimeView(DataModel runtimeView) {
		this.runtimeView = runtimeView;
	}

	public RecordLocator build() {
		Range range = new Range();
		range.setFieldIndex(column.getFieldIndex());
		range.getFrom().setKind(RangeValueType.RANGE_MIN_MAX);
		range.getFrom().setInclusive(true);
		range.getFrom().getValue().setValue(searchText);
		range.getFrom().getValue().setNull(false);
		range.getTo().setKind(RangeValueType.RANGE_MIN_MAX);
		range.getTo().setInclusive(true);
		range.getTo().getValue().setValue(searchText + '\uffff');
		range.getTo().getValue().setNull(false);

		RecordLocator locator = new RecordLocator();
		// An empty text adds no condition, so the locator then accepts every non-null record.
		if (searchText.length() > 0)
			locator.getConditions().add(range);
		if (dataView != null && runtimeView != null)
			locator.setCache(runtimeView.getRecords(), dataView.getRangeList());
		return locator;
	}
}
