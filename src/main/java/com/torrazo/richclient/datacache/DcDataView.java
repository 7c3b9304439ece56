/*
 * Serves a task's commands and rows through a data cache. Commands are turned into data view
 * commands by the command factory, and a result that is not the default is checked against the
 * result cache before the task applies it. Rows are fetched by locate operations run on the data
 * model that setTask builds from the row store, so setTask must run before fetchRows or
 * getMaxRows. For a task reading a local source, fetchLocalRecords copies the main source's rows
 * into the task's data view. The view also keeps range lists, integer values cached by
 * DcValuesKey, and the fields bound to a cursor's columns.
 */
package com.torrazo.richclient.datacache;

import com.prirara.java.elemnts.Ref;
import android.database.Cursor;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.FieldReference;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.cache2.FieldsTable;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.command.Command;
import com.torrazo.richclient.dataview.DataViewContext;
import com.torrazo.richclient.dataview.datacache.command.DataViewCommand;
import com.torrazo.richclient.dataview.command.DataViewCommandFactory;
import com.torrazo.richclient.dataview.command.ViewCursor;
import com.torrazo.richclient.dataview.command.ViewState;
import com.torrazo.richclient.data.locate.DataModel;
import com.torrazo.richclient.dataview.datacache.locate.LocateOperation;
import com.torrazo.richclient.data.locate.RecordNavigator;
import com.torrazo.richclient.data.locate.RowCache;
import com.torrazo.richclient.dataview.datacache.locate.RowStore;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.value.model.Range;
import com.torrazo.richclient.local.data.gateway.commands.RecordCursor;
import com.torrazo.richclient.local.data.operations.OperationContext;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.local.data.operations.table.TableOperations;
import com.torrazo.richclient.value.model.ErrorCode;
import com.torrazo.richclient.value.model.FieldValue;
import com.torrazo.richclient.dataview.resultcache.CacheLookupResult;
import com.torrazo.richclient.dataview.resultcache.ResultCache;
import com.torrazo.richclient.monitor.LookupNode;
import com.torrazo.richclient.monitor.TreeNode;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.sort.SortSpecList;
import com.torrazo.richclient.sources.SourceManager;
import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.util.DataTypes;
import com.torrazo.util.GridState;
import com.torrazo.util.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DcDataView extends AbstractDataView {
  public static final Picture NUMERIC_PICTURE = new Picture("N6", DataTypes.FieldType.NUMERIC, 0);

  private DataModel rangeState;
  private DataViewContext host;
  private int viewIndex;
  private ArrayList<Range> dcRecords;
  private ArrayList<Task.LocateRange> dcRows;

  private SortSpecList renderer;

  private String displayName;
  /**
   * Filled by cacheValue and read by findCached; reset empties it together with the row cache,
   * while clearRanges and clearRecords do not.
   */
  Hashtable<DcValuesKey, Integer> cachedValues = new Hashtable<DcValuesKey, Integer>();
  private DataViewCommandFactory valueCache = new DataViewCommandFactory();

  private RowCache rangeList;
  private RowStore rowStore;
  private GridState gridState;
  private RecordNavigator updateTracker;

  private ResultCache resultCache;

  private List<Range> dcValues;
  private List<Task.LocateRange> dcRowsList;

  private final ViewState viewState = new ViewState();
  private final ViewCursor cursor = new ViewCursor(this);
  private final List<TreeNode> results = new ArrayList<TreeNode>();
  private String searchString = "";
  private Cursor boundCursor;
  /**
   * Field indexes bound to boundCursor's columns, in the order bindCursor received them.
   */
  private final List<Integer> boundFields = new ArrayList<Integer>();

  public ResultCache getResultCache() {
    return resultCache;
  }

  public DataViewContext getHost() {
    return host;
  }

  public void setHost(DataViewContext value) {
    host = value;
  }

  public int getViewIndex() {
    return viewIndex;
  }

  public void setViewIndex(int value) {
    viewIndex = value;
  }

  public DataModel getRangeState() {
    return rangeState;
  }

  public RowCache getRangeList() {
    return rangeList;
  }

  public RecordNavigator getUpdateTracker() {
    return updateTracker;
  }

  public RowStore getRowStore() {
    return rowStore;
  }

  public GridState getGridState() {
    return gridState;
  }

  public List<Range> getDcValues() {
    return dcValues;
  }

  public List<Task.LocateRange> getDcRowsList() {
    return dcRowsList;
  }

  public ArrayList<Range> getDcRecords() {
    return dcRecords;
  }

  private void setDcRecords(ArrayList<Range> list) {
    dcRecords = list;
  }

  public ArrayList<Task.LocateRange> getDcRows() {
    return dcRows;
  }

  private void setDcRows(ArrayList<Task.LocateRange> list) {
    dcRows = list;
  }

  /**
   * True when either the record list or the row list has at least one entry; the range lists
   * emptied by clearRanges are not checked.
   */
  public boolean hasData() {
    return getDcRecords().size() > 0 || getDcRows().size() > 0;
  }

  public SortSpecList getRenderer() {
    return renderer;
  }

  public void setRenderer(SortSpecList value) {
    renderer = value;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String value) {
    displayName = value;
  }

  /**
   * The helpers are wired back to this view before any command or fetch can reach them; rangeState
   * stays null until setTask runs.
   */
  public DcDataView(Task context) {
    super(context);
    valueCache.setDataView(this);
    rangeList = new RowCache();
    rowStore = new RowStore();
    rowStore.setOwner(this);
    gridState = new GridState();
    updateTracker = new RecordNavigator();
    updateTracker.setContext(this);
    resultCache = new ResultCache();
    resultCache.setOwner(this);

    dcValues = new ArrayList<Range>();
    dcRowsList = new ArrayList<Task.LocateRange>();

    setDcRecords(new ArrayList<Range>());
    setDcRows(new ArrayList<Task.LocateRange>());
  }

  public void reset() {
    getRangeList().clear();
    cachedValues.clear();
  }

  /**
   * Empties the value and row range lists; the record lists emptied by clearRecords and the cached
   * map are left as they are.
   */
  public void clearRanges() {
    dcValues.clear();
    dcRowsList.clear();
  }

  public void clearRecords() {
    getDcRecords().clear();
    getDcRows().clear();
  }

  public void cacheValue(DcValuesKey key, int value) {
    cachedValues.put(key, value);
  }

  /**
   * Returns what findCached returns, and only adds a debug line saying whether cached values were
   * reused.
   */
  public boolean restoreCached(DcValuesKey key, Ref<Integer> value) {
    if (findCached(key, value)) {
      Logger.getInstance().debug("Reusing DC values");
      return true;
    }
    Logger.getInstance().debug("Did not find existing DC values");
    return false;
  }

  // the assignment stores the cached value in result
  public final boolean findCached(DcValuesKey key, Ref<Integer> result) {
    // The right operand reads result.value after the assignment, so the comparison always holds
    // and the answer rests on containsKey alone; when the key is missing, result is left
    // untouched.
    return cachedValues.containsKey(key) && (result.value = cachedValues.get(key)) == result.value;
  }

  @Override
  public int getMaxRows() {
    // Builds the current record's key with the data model's key builder and returns its index in
    // the range list reached through the update tracker plus one, so a key at index 2 gives 3.
    Record result = ((DataView) getContext().getDataView()).getCurrRecord();
    BinaryValue value = getRangeState().getKeyBuilder().buildKey(result);
    return getUpdateTracker().getContext().getRangeList().indexOf(value) + 1;
  }

  @Override
  public OperationResult fetchRows(List<FieldReference> sources) {

    OperationResult result = new OperationResult();
    // References run in order; the first failing locate stops the loop and its result is returned,
    // otherwise the last success is returned. An empty list returns a new default result.
    for (FieldReference reference : sources) {
      LocateOperation locate = rowStore.createBuilder(reference);
      result = rangeState.execute(locate, new LocateKey(locate));
      if (result.isSuccess()) {
        continue;
      }
      break;
    }
    return result;
  }

  /**
   * The records of a task whose data source is local (the reply of a local start has no data
   * view): each row of its main data source becomes a record, with the column that each linked
   * field names (index_in_table) and the row's id; the first record becomes current.
   */
  public OperationResult fetchLocalRecords() {
    // Only the first data source spec is read; a task with none gets a default result and no
    // records.
    if (getTask().getDataSourceSpecs().isEmpty())
      return new OperationResult();
    DataSourceSpec main = getTask().getDataSourceSpecs().get(0);
    OperationContext query = new OperationContext(main.getDataSource(), main.getAccessMode());
    // The source's first index orders the scan when it has one; otherwise the search keeps its
    // default index.
    if (!main.getDataSource().indexes.isEmpty())
      query.getSearch().index = main.getDataSource().indexes.get(0);
    RecordCursor rows = TableOperations.createCursorFetch(query, getGateway());
    DataView records = getSource();
    FieldsTable fields = records.getFieldsTab();
    OperationResult result;
    // New ids continue after the records already held: with 2 records, three fetched rows get ids
    // 3, 4 and 5.
    int id = records.getRowCount();
    // The loop ends at the first execute that fails, and that result is kept to tell a normal end
    // from an error.
    while ((result = rows.execute()).isSuccess()) {
      Record record = new Record(++id, records, true);
      for (int i = 0; i < fields.getSize(); i++) {
        Field field = (Field) fields.getFieldAt(i);
        // Only fields of the main table (table index 0) that are not virtual and point at a column
        // are copied.
        if (field.isVirtual() || field.getTableIndex() != 0 || field.getIndexInTable() < 0)
          continue;
        FieldValue value = query.getRuntimeCursor().getRecord().getField(field.getIndexInTable());
        // Values are stored as text, and a null column value is stored as null.
        record.setFieldValueChecked(i, value.isNull() ? null : value.getValue().toString(), false);
      }
      // The runtime cursor's row id is kept on the record as its database row index.
      record.setDbRowIdx((int) query.getRuntimeCursor().rowId);
      record.markSaved();
      records.appendRecord(record);
    }
    rows.close();
    // the records hold all the rows: the first and the last of the view
    records.setIncludeFirst(true);
    records.setIncludeLast(true);
    // With no rows, the current record is left as it was.
    if (records.getRowCount() > 0)
      records.setCurrentRecord((Record) records.getRecByIdx(0));
    // Running out of rows (NO_RECORD) counts as success and gives a default result; any other
    // failure is returned as is.
    return result.getErrorCode() == ErrorCode.NO_RECORD ? new OperationResult() : result;
  }

  public void setTask(Task task) {
    // Builds the data model that fetchRows and getMaxRows use, named after the task's ancestor.
    rangeState = rowStore.createModel(task);
    rangeState.setAncestorName(task.getAncestorName());
  }

  @Override
  public LookupNode execute(Command command) {
    DataViewCommand valueCommand = valueCache.createCommand(command);
    // The record flag is on only while the result node is produced; then the current record is
    // selected again.
    updateTracker.setRecordFlag(true);
    TreeNode element = valueCommand.getResultNode();
    updateTracker.setRecordFlag(false);
    updateTracker.reselectCurrent();
    LookupNode node = new LookupNode(element);

    // A default node skips the cache; otherwise the task applies the node only when the result
    // cache holds a valid entry for it.
    if (!node.isDefault()) {
      CacheLookupResult lookupResult = getResultCache().lookup(node);
      if (lookupResult != null && lookupResult.isValid()) {
        getContext().applyLookup(node, false);
      }
    }
    return node;
  }

  /**
   * @return the task of the view
   */
  public Task getTask() {
    return getContext();
  }

  /**
   * @return the records cache of the task (its data view)
   */
  public DataView getSource() {
    // Null when the view has no task.
    return getContext() != null ? (DataView) getContext().getDataView() : null;
  }

  /**
   * @return the manager of the local data sources the view reads through
   */
  public SourceManager getGateway() {
    return ClientContext.getInstance().getLocalManager();
  }

  public ViewState getViewState() {
    return viewState;
  }

  public ViewCursor getCursor() {
    return cursor;
  }

  /**
   * @return the results of the commands run inside other commands, kept for the caller
   */
  public List<TreeNode> getResults() {
    return results;
  }

  /**
   * @return the text typed so far by the incremental search
   */
  public String getSearchString() {
    return searchString;
  }

  public void setSearchString(String searchString) {
    // Null is stored as an empty string, so getSearchString never returns null.
    this.searchString = searchString != null ? searchString : "";
  }

  /**
   * Show the records of the view again: the task's data view refreshes its fields
   */
  public void updateView() {
    DataView source = getSource();
    if (source != null) {
      source.refreshFields();
    }
  }

  /**
   * Bind the next column of the cursor's row to the field of the records
   * 
   * @param cursor the cursor the row is read from
   * @param fieldIndex index of the field the column feeds
   */
  public void bindCursor(Cursor cursor, int fieldIndex) {
    // A different cursor starts a new binding list: bind(c, 4) then bind(c, 7) gives [4, 7], and a
    // later bind(d, 2) gives [2].
    if (boundCursor != cursor) {
      boundCursor = cursor;
      boundFields.clear();
    }
    boundFields.add(fieldIndex);
  }

  /**
   * @return the fields bound to the columns of the cursor, in column order
   */
  public List<Integer> getBoundFields() {
    return boundFields;
  }
}
