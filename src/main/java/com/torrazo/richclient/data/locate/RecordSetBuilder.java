/*
 * Opens and positions a record set over one data source by running table operations through the
 * task environment's gateway, all sharing one query context. init must come first: it stores the
 * data source and data view and builds the value provider that searches draw on. execute creates
 * the query from the builder when none is set, then opens the set. Opening sets the index, loads
 * sort columns when the task names a sort key, and resets the key range. applySearch and
 * searchAndGetKey position the open set, and loadSortColumns turns the task's sort segments into a
 * sort group of columns and values.
 */
package com.torrazo.richclient.data.locate;

import com.torrazo.richclient.argument.FieldReference;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.cache2.FieldsTable;
import com.torrazo.richclient.datacache.DataSourceSpec;
import com.torrazo.richclient.datacache.DcDataView;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.dataview.datacache.command.DataViewCommand;
import android.database.Cursor;
import com.torrazo.richclient.engine.data.locate.provider.DcValueProvider;
import com.torrazo.richclient.engine.data.locate.provider.FieldValueProvider;
import com.torrazo.richclient.engine.dataview.locate.request.DcRequestKind;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.value.model.FieldValue;
import com.torrazo.richclient.engine.data.model.LocateFlag;
import com.torrazo.richclient.value.model.RecordBuffer;
import com.torrazo.richclient.value.model.ValueGroup;
import com.torrazo.richclient.datasource.Column;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.local.data.operations.table.TableOperations;
import com.torrazo.richclient.local.data.operations.OperationContext;
import com.torrazo.richclient.engine.data.query.QueryFactory;
import com.torrazo.unipaas.management.data.IRecord;
import com.torrazo.unipaas.management.data.PackedDecimal;
import com.torrazo.util.storage.StorageAttribute;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Builds a set that includes all the records that meet the limitations of the filter in effect.<br>
 * <br>
 * 
 */
public class RecordSetBuilder extends DataViewCommand {

	/**
	 * Holds the same context that initQuery stores in query.
	 */
	public OperationContext activeQuery;
	private FieldReference dataSource;
	private QueryFactory builder;
	private OperationContext query;
	/**
	 * Created by init; applySearch asks it for locate values, so searches fail before init has
	 * run.
	 */
	private DcValueProvider locator;
	
	public final FieldReference getDataSource() {
		return dataSource;
	}

	public final QueryFactory getBuilder() {
		return builder;
	}

	public final void setBuilder(QueryFactory value) {
		builder = value;
	}

	public final OperationContext getQuery() {
		return query;
	}

	public final void setQuery(OperationContext value) {
		query = value;
	}

	public final DcValueProvider getLocator() {
		return locator;
	}

	public final void setLocator(DcValueProvider value) {
		locator = value;
	}

	@Override
	public RecordBuffer getResultSet() {
		return getQuery().getResult().getRecord();
	}

	/**
	 * @return the data view of the task the records are built for
	 */
	private DataView getTaskDataView() {
		return (DataView) getEnvironment().getTask().getDataView();
	}

	/**
	 * @return the 1-based position in the task's data view of the field that holds the given column
	 *         of the given data source (0 for the main one), or 0 when no field holds it
	 */
	private int getFieldIndex(int tableIdx, int colIdx) {
		FieldsTable fields = getTaskDataView().getFieldsTab();
		for (int i = 0; i < fields.getSize(); i++) {
			Field fld = (Field) fields.getFieldAt(i);
			// Virtual and null entries are skipped, so only stored fields of the given source and
			// column match; position 2 matching yields 3.
			if (fld != null && !fld.isVirtual() && fld.getTableIndex() == tableIdx && fld.getIndexInTable() == colIdx)
				return i + 1;
		}
		return 0;
	}

	public final BinaryValue getCurrentValue() {
		return getQuery().getSearch().getStartKey();
	}

	public final void initQuery() {
		// The builder receives this command, and its result goes into both activeQuery and query.
		activeQuery = getBuilder().create(this);
		setQuery(activeQuery);
		
	}

	public OperationResult buildRecordSet() {
		// The data source must already be set by init, since its index descriptor becomes the
		// search index.
		getQuery().getSearch().index = getDataSource().getCriteria();

		// load the sort columns when a sort key name is defined
		if ((getEnvironment().getTask().getSortKeyName() != null) && (!getEnvironment().getTask().getSortKeyName().isEmpty())) {
			// loadSortColumns reads the query field directly, so a query must exist by this point.
			loadSortColumns();
		}
		
		// Both range keys are replaced with fresh values on each open, so a start key left by an
		// earlier applySearch does not carry into the new open.
		getQuery().getSearch().setStartKey(new BinaryValue(true));
		getQuery().getSearch().setEndKey(new BinaryValue(true));

		return TableOperations.createOpen(getQuery(), getEnvironment().getGateway()).execute();

	}

	public OperationResult buildAlternateSet() {
		return TableOperations.createReopen(getQuery(), getEnvironment().getGateway()).execute();
	}

	public final OperationResult applySearch(boolean reversed, BinaryValue searchFor,
			EnumSet<DcRequestKind> mode) {
		getQuery().getSearch().setFlag(LocateFlag.DIR_REVERSED, reversed);
		getQuery().getSearch().setStartKey(searchFor);

		// The locate values are rebuilt for each search from the requested kinds.
		getQuery().getResult().setLocateValues(getLocator().createValues(mode));
		return TableOperations.createLocate(getQuery(), getEnvironment().getGateway()).execute();
	}

	public final BinaryValue searchAndGetKey(boolean reversed, BinaryValue searchFor, EnumSet<DcRequestKind> mode) {
		// Runs in the order locate, fetch bottom, fetch top; the three operation results are
		// discarded and only the search's start key afterward is returned.
		applySearch(reversed, searchFor, mode);
		buildBottomSet();
		buildTopSet();
		return (getQuery().getSearch().getStartKey());
	}

	public final OperationResult buildTopSet() {
		return TableOperations.createFetchTop(getQuery(), getEnvironment().getGateway()).execute();
	}

	public final OperationResult buildBottomSet() {
		return TableOperations.createFetchBottom(getQuery(), getEnvironment().getGateway()).execute();
	}

	public final Column getColumn(int index) {
		return (Column) getDataSource().getItems().get(index);
	}

	/**
	 * Returns the value of the result set at the position of the given column, or <code>null</code> if the column
	 * isn't one of the data source's columns.
	 */
	public final FieldValue getFieldValue(Column column) {
		// Columns are matched by id rather than identity, and the position among the data source
		// items is used directly as the position in the result values.
		int index = findColumn(column);
		if (index >= 0) {
			return getResultSet().getValues().get(index);
		}
		return null;
	}

	private int findColumn(Column column) {
		int index = 0;
		for (Object item : getDataSource().getItems()) {
			Column current = (Column) item;
			if (current.getId() == column.getId()) {
				return index;
			}
			index++;
		}
		return -1;
	}

	@Override
	public OperationResult saveRecord(IRecord record) {
		new OperationResult();
		// Update and the inherited save run only when fetching the bottom succeeds; the fetch
		// result is returned in either case.
		OperationResult result = buildBottomSet();
		if (result.isSuccess()) {
			updateRecord(record);
			super.saveRecord(record);
		}
		return result;
	}

	public final OperationResult buildRecordView() {
		// This local is the data source's owner spec, not the locator field.
		DataSourceSpec locator = getDataSource().getOwner();
		return TableOperations.createView(locator.getDataSource().getDefinition(), locator.getDataSource(),
				locator.getAccessMode(), getEnvironment().getGateway()).execute();
	}

	public final OperationResult buildFilteredSet() {
		return TableOperations.createFiltered(getDataSource().getOwner().getDataSource(), getEnvironment().getGateway()).execute();
	}

	/**
	 * Binds the row of the given cursor and passes the mapped column index to the data view.
	 * 
	 * @param cursor
	 *            A reference to the cursor.
	 * @param colIdx
	 *            A column index in the record buffer.
	 */
	@Override
	public void bindRow(Cursor cursor, int colIdx) {
		// The inherited binding runs first, then the data view binds the cursor at the column
		// index mapped from colIdx.
		super.bindRow(cursor, colIdx);
		(getDataView()).bindCursor(cursor, columnIndexes.get(colIdx).intValue());
	}

	/**
	 * Set the data source and the data view, and create the value provider.
	 * 
	 * @param source
	 *            The data source.
	 * @param context
	 *            A reference to the data context.
	 */
	public void init(FieldReference source, DcDataView context) {
		dataSource = source;
		// The data view must be set before the provider is created, because the provider reads the
		// view and its source fields.
		setDataView(context);
		locator = new FieldValueProvider(getDataView(), getDataView().getSource().getFields());
	}

	@Override
	public OperationResult fetchRecords(IRecord record) {
		// Delegates straight to the inherited save, without the fetch-bottom step that saveRecord
		// adds.
		return super.saveRecord(record);
	}

	/**
	 * Populate the list that contains the sort columns.
	 */
	private void loadSortColumns() {
		String sequence = getEnvironment().getTask().getSortKeySegments();
		int colIdx;
		int tableIdx;
		int startPosition = 0;
		String sqlTypeText;

		// The sort group is created and named even when there are no segments; then items and
		// details stay unset.
		query.getResult().sortGroup = new ValueGroup();
		query.getResult().sortGroup.name = getEnvironment().getTask().getSortKeyName();
		if ((sequence == null) || (sequence.isEmpty())) {
			return;
		}
		// Segments come in triples of table index, column index and storage code: "0,5,3,1,2,7"
		// gives two columns, table 0 column 5 with storage 3 and table 1 column 2 with storage 7.
		String[] sSortColumns = sequence.split(",");
		query.getResult().sortGroup.items = new ArrayList<Column>();
		query.getResult().sortGroup.details = new RecordBuffer();
		try {
			while (startPosition < sSortColumns.length) {
				tableIdx = Integer.parseInt(sSortColumns[startPosition]);
				colIdx = Integer.parseInt(sSortColumns[startPosition + 1]);
				colIdx = getFieldIndex(tableIdx, colIdx);
				Field f = getTaskDataView().getFieldAt(colIdx - 1);
				Column col = new Column();
				col.setName(f.getName());
				col.setStorage(StorageAttribute.fromInt(Integer.parseInt(sSortColumns[startPosition + 2])));
				col.setLength(f.getLength());
				// The length is set from the field first, so computeColumnSize keeps the field
				// length for storages without a fixed size.
				col.setLength(computeColumnSize(col));
				query.getResult().sortGroup.items.add(col);
				FieldValue fv = new FieldValue();
				fv.setNull(f.isValueSet());
				fv.setValue(f.getValue(false));
				// The value object is added before its final value is set; later changes still
				// show through the list, since it holds the same object.
				query.getResult().sortGroup.details.getValues().add(fv);
				if (f.isValueSet()) {
					fv.setNull(true);
				}
				// The value read with true replaces the earlier one for alpha, unicode, boolean,
				// numeric, date and time fields; other types keep the value read with false.
				sqlTypeText = f.getValue(true);
				switch (f.getType()) {
				case ALPHA:
				case UNICODE:
				case BOOLEAN:
					fv.setValue(sqlTypeText);
					break;
				case NUMERIC:
				case DATE:
				case TIME:
					if (sqlTypeText != null) {
						// Numeric, date and time values are stored as packed decimals, with a null
						// text giving a null value.
						fv.setValue(new PackedDecimal(sqlTypeText));
					} else {
						fv.setValue(null);
					}
					break;
				default:
					break;
				}

				// Moves to the next triple; a trailing incomplete triple throws on the missing
				// element.
				startPosition += 3;
			}
		} catch (Exception e) {
			// Any parse or lookup failure ends the loop, keeping the columns and values added so
			// far.
			e.printStackTrace();
		}
	}

	/**
	 * @param col
	 * @return
	 */
	private int computeColumnSize(Column col) {
		int size = col.getLength();
		switch (col.getStorage()) {	
		case NUMERIC_SIGNED:
		case NUMERIC_UNSIGNED:
		case NUMERIC_FLOAT:
		case DATE_INTEGER:
		case TIME_INTEGER:
			// Numeric, integer date and integer time storages take 4 bytes, boolean integers 1,
			// and string dates and times 8.
			size = 4;
			break;
		case BOOLEAN_INTEGER:
			size = 1;
			break;
		case DATE_STRING:
		case TIME_STRING:
			size = 8;
			break;
		default:
			break;
		}
		return size;
	}

	/**
	 * Open the record set of the data source
	 */
	@Override
	public TreeNode execute() {
		// A query given earlier through setQuery is kept; one is built only when none exists and a
		// builder is available.
		if (getQuery() == null && getBuilder() != null) {
			initQuery();
		}
		return buildRecordSet();
	}
}
