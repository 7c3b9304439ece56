/*
 * Ties a task's data view to the builders of its range and locate conditions. The constructor
 * builds both RangeBuilders over one value provider and loads the columns from the task's field
 * table. Locators made from the builders check records, as getRecordFilter and fitsRange do.
 * prepareRange and resetRange set and clear the range start, and execute caches locate results by
 * LocateKey until clearLocates is called.
 */
package com.torrazo.richclient.data.locate;

import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.datacache.DcDataView;
import com.torrazo.richclient.datacache.LocateKey;
import com.torrazo.richclient.dataview.datacache.locate.LocateOperation;
import com.torrazo.richclient.engine.data.locate.provider.DcValueProvider;
import com.torrazo.richclient.engine.data.locate.provider.FieldValueProvider;
import com.torrazo.richclient.engine.dataview.locate.columns.DataViewColumn;
import com.torrazo.richclient.engine.dataview.locate.locators.LocateResult;
import com.torrazo.richclient.engine.dataview.locate.locators.RecordLocator;
import com.torrazo.richclient.engine.dataview.locate.request.DcRequestKind;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.sort.SortEntry;
import com.torrazo.richclient.sort.SortSpecList;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.unipaas.management.data.DataRecord;
import com.torrazo.unipaas.management.data.IRecord;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The runtime model of a task's data view: its columns, the builders of its range and locate
 * conditions, the locators that check records against them, the sort in effect and the results of
 * the locates run on its data sources.
 */
public class DataModel {
	/**
	 * May be null; then getRecords is null, no columns load and isClientLocate is true.
	 */
	private final Task owner;
	private final DcDataView view;
	private String ancestorName;
	private final RangeBuilder rangeBuilder;
	private final RangeBuilder locateBuilder;
	private final List<DataViewColumn> columns = new ArrayList<DataViewColumn>();
	private SortSpecList sort;
	private boolean rangePrepared;
	private BinaryValue rangeStart;
	/**
	 * Results of the locates run so far; execute reuses only a successful result.
	 */
	private final Map<LocateKey, OperationResult> locates = new HashMap<LocateKey, OperationResult>();

	public DataModel(Task owner, DcDataView view) {
		this.owner = owner;
		this.view = view;
		// Both builders share this provider, so each sees the conditions it serves, filtered by
		// the kinds that builder asks for.
		DcValueProvider provider = view != null ? new FieldValueProvider(view, null) : new DcValueProvider();
		rangeBuilder = new RangeBuilder(provider, EnumSet.of(DcRequestKind.RANGE));
		locateBuilder = new RangeBuilder(provider, EnumSet.of(DcRequestKind.LOCATE));
		// In locate mode getRequestKinds adds LOCATE, which the kinds set already holds, so the
		// locate builder serves locate conditions. The range builder stays in default mode and
		// serves only RANGE ones.
		locateBuilder.setMode(locateBuilder.locateMode);
		// Columns may not load yet when the task has no field table; getColumns then tries again.
		loadColumns();
	}

	private void loadColumns() {
		DataView records = getRecords();
		if (records == null || records.getFieldsTab() == null)
			return;
		int count = records.getFieldsTab().getSize();
		// Null fields are skipped, so a column's place in the list can differ from its field
		// index.
		for (int i = 0; i < count; i++) {
			Field field = (Field) records.getFieldsTab().getFieldAt(i);
			if (field != null)
				columns.add(new DataViewColumn(field));
		}
	}

	public Task getOwner() {
		return owner;
	}

	/**
	 * @return the records cache of the task
	 */
	public DataView getRecords() {
		return owner != null ? (DataView) owner.getDataView() : null;
	}

	public String getAncestorName() {
		return ancestorName;
	}

	public void setAncestorName(String ancestorName) {
		this.ancestorName = ancestorName;
	}

	public List<DataViewColumn> getColumns() {
		// Loads lazily; a view with no fields is rescanned on every call.
		if (columns.isEmpty())
			loadColumns();
		return columns;
	}

	/**
	 * Returns the same builder as getRangeBuilder.
	 */
	public RangeBuilder getKeyBuilder() {
		return rangeBuilder;
	}

	public RangeBuilder getRangeBuilder() {
		return rangeBuilder;
	}

	public RangeBuilder getLocateBuilder() {
		return locateBuilder;
	}

	/**
	 * @return true when the data view has locate conditions to position on
	 */
	public boolean isLocateSupported() {
		// True when either builder's provider has conditions of the kinds that builder asks for.
		return locateBuilder.hasConditions() || rangeBuilder.hasConditions();
	}

	/**
	 * @return true when the locate runs on the records in the client: the task has no view on the
	 *         server side
	 */
	public boolean isClientLocate() {
		return owner == null || !owner.hasView();
	}

	private RecordLocator createLocator(List<com.torrazo.richclient.value.model.Range> conditions) {
		RecordLocator locator = new RecordLocator(conditions);
		// Without a data view the locator gets no records cache and no range list.
		if (view != null)
			locator.setCache(getRecords(), view.getRangeList());
		return locator;
	}

	/**
	 * @return a locator that checks the records in the client against the locate conditions
	 */
	public RecordLocator getClientLocator() {
		return createLocator(locateBuilder.getConditions());
	}

	/**
	 * @return a locator for records that come from the server: the server applied the locate
	 *         conditions already, only the range conditions are checked
	 */
	public RecordLocator getServerLocator() {
		return createLocator(rangeBuilder.getConditions());
	}

	/**
	 * @return a locator that checks records against the range conditions (the record filter)
	 */
	public RecordLocator getRecordFilter() {
		// Asks the range builder's current provider for RANGE conditions directly, whatever the
		// builder's mode. Each call builds a new locator, so fitsRange makes one per record it
		// checks.
		return createLocator(rangeBuilder.getValueProvider().fetchValues(EnumSet.of(DcRequestKind.RANGE)));
	}

	/**
	 * Sets the sort of the records
	 * 
	 * @return true when the sort changed
	 */
	public boolean applySort(SortSpecList newSort) {
		// Entries are compared in order by field index, id and direction. E.g. a sort on field 2
		// ascending replaced by field 2 descending counts as a change, while two null sorts do
		// not.
		if (sameSort(sort, newSort))
			return false;
		sort = newSort;
		return true;
	}

	private static boolean sameSort(SortSpecList a, SortSpecList b) {
		if (a == b)
			return true;
		if (a == null || b == null || a.getCount() != b.getCount())
			return false;
		for (int i = 0; i < a.getCount(); i++) {
			SortEntry x = a.getEntry(i);
			SortEntry y = b.getEntry(i);
			if (x.getFieldIndex() != y.getFieldIndex() || x.getId() != y.getId() || x.isAscending() != y.isAscending())
				return false;
		}
		return true;
	}

	public SortSpecList getSort() {
		return sort;
	}

	/**
	 * Prepare the scan of the records within the ranges, starting at the given position
	 */
	public LocateResult prepareRange(boolean refresh, BinaryValue start) {
		// A null start is replaced by new BinaryValue(true), which buildRange returns when no
		// RANGE condition has a lower end. The returned result is built only from whether the task
		// has a records cache.
		rangeStart = rangeBuilder.buildRange(refresh, start != null ? start : new BinaryValue(true),
				EnumSet.of(DcRequestKind.RANGE));
		rangePrepared = true;
		DataView records = getRecords();
		return new LocateResult(records != null, 0);
	}

	public boolean isRangePrepared() {
		return rangePrepared;
	}

	public BinaryValue getRangeStart() {
		return rangeStart;
	}

	public void resetRange() {
		rangePrepared = false;
		rangeStart = null;
	}

	/**
	 * @return true when the record fits the range conditions
	 */
	public boolean fitsRange(DataRecord record) {
		return getRecordFilter().evaluate(record).isSuccess();
	}

	/**
	 * Run the locate operation of a data source, unless an equal one ran already
	 */
	public OperationResult execute(LocateOperation operation, LocateKey key) {
		OperationResult result = locates.get(key);
		// A failed earlier result is run again and replaced; a successful one is returned without
		// running the operation.
		if (result != null && result.isSuccess())
			return result;
		result = operation.run();
		locates.put(key, result);
		return result;
	}

	/**
	 * Forget the locates run so far
	 */
	public void clearLocates() {
		locates.clear();
	}

	/**
	 * Forget the key of the record, which left the view
	 */
	public void removeRecord(IRecord record) {
		if (record != null && view != null && view.getRangeList() != null)
			view.getRangeList().remove(new RowKey(record.getId()));
	}
}
