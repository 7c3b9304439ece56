/*
 * Compares a newly loaded repository definition with the one in use and turns each table
 * difference into a pending change object, which is applied later. handleRepositoryChanges gets
 * the new repository from loadRemoteRepository, which reads cached bytes keyed by a data-ids value
 * and parses them into a DbhLoader only when they differ from the bytes given through
 * setRepositoryBytes. Each table is classified by classifyChange; for an incompatible definition,
 * convertDataSource2 copies every record into a table named cnv_… right away, and only the
 * resulting action and update are deferred. The pendingChanges list is shared state:
 * handleRepositoryChanges appends to it, commitChanges applies its entries in order, and
 * clearPendingChanges empties it.
 */
package com.torrazo.richclient.repository.sync;

import android.util.SparseArray;
import android.util.Xml;

import com.torrazo.http.UrlCodec;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.cache.EncryptedCache;
import com.torrazo.richclient.local.ClientServices;
import com.torrazo.richclient.local.data.operations.OperationResult;
import com.torrazo.richclient.local.data.gateway.commands.RecordCursor;
import com.torrazo.richclient.local.data.operations.table.TableOperations;
import com.torrazo.richclient.value.model.BinaryValue;
import com.torrazo.richclient.value.model.ErrorCode;
import com.torrazo.richclient.value.model.FieldValue;
import com.torrazo.richclient.value.model.RecordBuffer;
import com.torrazo.richclient.datasource.Column;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.datasource.DataSourceId;
import com.torrazo.richclient.datasource.Index;
import com.torrazo.richclient.datasource.Segment;
import com.torrazo.richclient.local.data.operations.OperationContext;
import com.torrazo.richclient.local.data.operations.OperationFactory;
import com.torrazo.richclient.taskinfo.dbh.DbhLoader;
import com.torrazo.richclient.taskinfo.dbh.RepositoryDecoder;
import com.torrazo.richclient.taskinfo.dbh.RepositoryLoader;
import com.torrazo.richclient.local.repository.dbh.sync.changes.RepositoryChange;
import com.torrazo.richclient.local.repository.dbh.sync.changes.RepositoryChangeAction;
import com.torrazo.richclient.local.repository.dbh.sync.changes.RepositoryChangeUpdate;
import com.torrazo.richclient.local.repository.dbh.sync.converters.AlphaFieldConverter;
import com.torrazo.richclient.local.repository.dbh.sync.converters.BlobFieldConverter;
import com.torrazo.richclient.local.repository.dbh.sync.converters.BooleanFieldConverter;
import com.torrazo.richclient.local.repository.dbh.sync.converters.DateFieldConverter;
import com.torrazo.richclient.local.repository.dbh.sync.converters.FieldConverter;
import com.torrazo.richclient.local.repository.dbh.sync.converters.NumericFieldConverter;
import com.torrazo.richclient.local.repository.dbh.sync.converters.TimeFieldConverter;
import com.torrazo.richclient.local.repository.dbh.sync.converters.UnicodeFieldConverter;
import com.torrazo.richclient.sources.ExecutionException;
import com.torrazo.richclient.sources.SourceManager;
import com.torrazo.richclient.sources.SyncStatus;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.gui.GuiEnums;
import com.torrazo.util.DataTypes;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;
import com.torrazo.util.db.AccessMode;
import com.torrazo.xml.XmlTokenizer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * provides functionality to identify repository changes and to apply those
 * changes
 */
public class RepositorySynchronizer {
    /**
     * Current repository bytes, compared byte for byte with the cached bytes in
     * loadRemoteRepository and set to null there once a load attempt reaches the end of its try
     * block.
     */
    private byte[] repositoryBytes;
    /**
     * Filled in discovery order by handleRepositoryChanges; for a converted table the action entry
     * comes just before its update entry. commitChanges does not empty this list, only
     * clearPendingChanges does.
     */
    private List<RepositoryChange> pendingChanges;

    public RepositorySynchronizer() {
        pendingChanges = new ArrayList<RepositoryChange>();
    }

    /**
     * sets the current repository bytes
     */
    public void setRepositoryBytes(byte[] repositoryBytes) {
        this.repositoryBytes = repositoryBytes;
    }

    /** Read a dbh/other file which contains the repository */
    private byte[] readBytes(String fileName) {

        return ClientServices.getInstance().readFile(fileName, true);
    }

    /**
     * loads the new repository
     */
    private DbhLoader loadRemoteRepository(String urlRequest) {
        DbhLoader newRepository = null;
        try {
            byte[] dbhBytes;

            // The ids value comes from the offline messages XML when there is one; otherwise the
            // request is URL-decoded as UTF-8 and the text before the first '|' is used, so
            // "ids1|rest" gives "ids1".
            String dbhIdsValue = readDataIdsValue();
            if (dbhIdsValue == null) {
                String fakeMessage = UrlCodec.decode(urlRequest, Xml.Encoding.UTF_8);
                dbhIdsValue = fakeMessage.split("\\|")[0];
            }

            // The ids value is the cache key; when EncryptedCache does not report it as cached,
            // dbhBytes stays null, no loader is built and null is returned.
            String cachedKey = dbhIdsValue;
            byte[] cachedContent = null;
            if (EncryptedCache.getInstance().isCached(cachedKey))
                cachedContent = ClientServices.getInstance().readFile(cachedKey, true);
            dbhBytes = cachedContent;

            // Parsing happens only when the cached bytes differ from the current ones, either in
            // length or, at equal length, in some byte of the full-length prefix; identical bytes
            // also lead to a null result, so the caller records no changes.
            if (dbhBytes != null && (dbhBytes.length != repositoryBytes.length || !GeneralUtils.hasEqualPrefix(dbhBytes, repositoryBytes, repositoryBytes.length))) {
                // load the dbh-file
                newRepository = new DbhLoader();

                // set the delegate for the parser. The delegate define the
                // function
                // that access to local-cache (etc).
                newRepository.getParser().setDelegate(new RepositoryLoader() {
                    // Files referenced while the repository is parsed are read from local storage
                    // through readBytes.
                    @Override
                    public byte[] loadFile(String repFile) {
                        return readBytes(repFile);
                    }
					});

                // Parse the repository
                useDbhBufferToCreateDbhLoader(dbhBytes, newRepository);

            }

            // Reached both when a loader was built and when parsing was skipped, so a later
            // comparison uses only bytes set after this attempt.
            repositoryBytes = null;
        }
        catch (Exception e) {
            // Any failure, including a missing field, is logged and discards newRepository, so the
            // caller sees null.
            Logger.getInstance().logError(e.getMessage());
            newRepository = null;
        }
        // switch to remote mode
        ClientLauncher.setMode(ClientLauncher.ClientMode.REMOTE);

        return newRepository;
    }

    private void useDbhBufferToCreateDbhLoader(byte[] dbhBytes, DbhLoader newRepository) {
        // The decoder parses in its constructor and fills the loader passed in; the decoder object
        // itself is not kept.
        new RepositoryDecoder(dbhBytes, newRepository);
    }

    /**
     * handles changes between current repository and new loaded repository.
     *
     * The changes are stored as "pending".
     *
     * @param originalRepository
     * @param urlRequest
     * @throws RepositoryException
     * @throws CloneNotSupportedException
     */
    public void handleRepositoryChanges(DbhLoader originalRepository, String urlRequest) throws RepositoryException, CloneNotSupportedException {
        DbhLoader newRepository;
        Logger.getInstance().logDev(true, "HandleRepositoryChanges():>>>> ", new Object[0]);

        // A null loader (failure, nothing cached or unchanged bytes) ends the method before the
        // cursor changes and before any change is recorded.
        if ((newRepository = loadRemoteRepository(urlRequest)) == null)
            return;

        // turn hour glass on
        GuiCommands.setCursor(GuiEnums.CursorType.WAITCURSOR);

        // Only tables of the new repository are visited, so a table that exists only in the
        // original repository produces no change.
        for (Map.Entry<DataSourceId, DataSource> dataSourcePair : newRepository.tables.entrySet()) {
            DataSource newDataSource = dataSourcePair.getValue();
            DataSource originalDataSource = originalRepository.getTable(newDataSource.getId());

            // Tables are matched by id first; an unmatched table whose name still exists in the
            // original repository is skipped, and only a name that is new there gets an action.
            if (originalDataSource == null) {
                // check that the dataSource is new and not renamed
                if (isNewTable(newDataSource.getName(), originalRepository))
                    pendingChanges.add(new RepositoryChangeAction(newDataSource));
                continue;
            }

            // check that the data source is valid according to new definition
            if (!isValid(newDataSource))
                continue;

            // classify the change for differences between data sources
            ChangeType changeCode = classifyChange(newDataSource, originalDataSource);

            // NOT_NEEDED matches no case, so an unchanged table adds nothing.
            switch (changeCode) {
                // Conversion runs now, copying records, and any exception it throws leaves the
                // method with the entries already added for earlier tables still in the list.
                case DEFINITION_MODIFIED: {
                    // table is not compatible with the new definition
                    DataSource convertedDataSource = convertDataSource2(newDataSource, originalDataSource);
                    // add the action for the new data source
                    pendingChanges.add(new RepositoryChangeAction(newDataSource));

                    // add updates to database & runtime-context
                    pendingChanges.add(new RepositoryChangeUpdate(convertedDataSource, originalDataSource));
                    break;
                }
                // Both rename cases pair the new and original definitions in one update, with no
                // data copied.
                case TABLE_DB_NAME_MODIFIED:
                case KEY_DB_NAME_MODIFIED: {
                    // add updates to database & runtime-context
                    pendingChanges.add(new RepositoryChangeUpdate(newDataSource, originalDataSource));
                    break;
                }
            }
        }

        // turn hour glass off
        GuiCommands.setCursor(GuiEnums.CursorType.ARROW);
        Logger.getInstance().logDev(true, "HandleRepositoryChanges():<<<< ", new Object[0]);
    }


	/*
	 *
	 * Change handling
	 *
	 *
	 */
    enum CompareResult {
        SUCCESS(1),
        FAILED(0);

        private int value;
        private static SparseArray<CompareResult> lookup;

        /**
         * The map is created lazily because each enum constant registers itself from its
         * constructor, which runs before a static field initializer would; an initializer here
         * would also replace the map after the constants had filled it.
         */
        private static SparseArray<CompareResult> instances() {
            if (lookup == null) {
                synchronized (CompareResult.class) {
                    if (lookup == null)
                        lookup = new SparseArray<CompareResult>();
                }
            }

            return lookup;
        }

        CompareResult(int value) {
            this.value = value;
            instances().put(value, this);
        }
    }

    enum ChangeType {
        /**
         * The values are the keys under which the constructor stores each constant in the lookup
         * map.
         */
        NOT_NEEDED(0),
        DEFINITION_MODIFIED(1),
        TABLE_DB_NAME_MODIFIED(2),
        KEY_DB_NAME_MODIFIED(3);

        private int value;
        private static SparseArray<ChangeType> lookup;

        private static SparseArray<ChangeType> instances() {
            if (lookup == null) {
                synchronized (CompareResult.class) {
                    if (lookup == null)
                        lookup = new SparseArray<ChangeType>();
                }
            }

            return lookup;
        }

        ChangeType(int value) {
            this.value = value;
            instances().put(value, this);
        }
    }

    /**
     * classifies the changes between data sources and returns the needed
     * ChangeType
     */
    private ChangeType classifyChange(DataSource newDataSource, DataSource originalDataSource) {
        // Structural differences win first: column count, real-key count, field properties, key
        // structure or table name give DEFINITION_MODIFIED. Checking the column count first lets
        // compareFields walk both lists by position. After that a key name change beats a data
        // source name change, so a table with both renamed is reported as KEY_DB_NAME_MODIFIED.
        if (newDataSource.columns.size() != originalDataSource.columns.size() ||
            compareKeyCounts(newDataSource.indexes, originalDataSource.indexes) == CompareResult.FAILED ||
            compareFields(newDataSource.columns, originalDataSource.columns) == CompareResult.FAILED ||
            compareKeys(newDataSource.indexes, originalDataSource.indexes) == CompareResult.FAILED ||
            !(newDataSource.getTableName().equals(originalDataSource.getTableName())))
            return ChangeType.DEFINITION_MODIFIED;
        else if (hasKeyNameChange(newDataSource.indexes, originalDataSource.indexes))
            return ChangeType.KEY_DB_NAME_MODIFIED;
        else if (!newDataSource.getName().equals(originalDataSource.getName()))
            return ChangeType.TABLE_DB_NAME_MODIFIED;
        else
            return ChangeType.NOT_NEEDED;
    }

    /**
     * compares key counts
     */
    private CompareResult compareKeyCounts(List<Index> indexes1, List<Index> indexes2) {
        // Only indexes flagged KEY_TYPE_REAL are counted, so adding or removing virtual keys does
        // not change the result.
        int keyCount1 = 0, keyCount2 = 0;

        for (int i = 0; i < indexes1.size(); i++)
            if (indexes1.get(i).hasFlag(Index.IndexFlag.KEY_TYPE_REAL))
                keyCount1++;
        for (int i = 0; i < indexes2.size(); i++)
            if (indexes2.get(i).hasFlag(Index.IndexFlag.KEY_TYPE_REAL))
                keyCount2++;

        return (keyCount1 != keyCount2 ? CompareResult.FAILED : CompareResult.SUCCESS);
    }

    /**
     * compares fields
     */
    private CompareResult compareFields(List<Column> fields1, List<Column> fields2) {
        // Columns are paired by position, which relies on the equal sizes checked in
        // classifyChange; the first failing pair ends the loop, and an empty list gives SUCCESS.
        CompareResult crFields = CompareResult.SUCCESS;

        for (int i = 0; i < fields1.size(); i++) {
            crFields = compareField(fields1.get(i), fields2.get(i));
            if (crFields == CompareResult.FAILED)
                return crFields;
        }

        return crFields;
    }

    /**
     * compare field properties
     */
    private CompareResult compareField(Column field1, Column field2) {
        // compare field properties without looking into field-ids
        if (field1.getStorage() != field2.getStorage() ||
            !field1.getPicture().equals(field2.getPicture()) ||
            !field1.getDbName().equalsIgnoreCase(field2.getDbName()) ||
            !field1.getDbType().equals(field2.getDbType()) ||
            field1.getLength() != field2.getLength() ||
            !field1.getDbDefault().equals(field2.getDbDefault()) ||
            field1.isNullAllowed() != field2.isNullAllowed() ||
            !field1.getNullDisplay().equals(field2.getNullDisplay()) ||
            field1.getDecimals() != field2.getDecimals() ||
            field1.getDbLength() != field2.getDbLength())
            return CompareResult.FAILED;
        else
            return CompareResult.SUCCESS;
    }

    /**
     * compares table keys
     */
    private CompareResult compareKeys(List<Index> indexes1, List<Index> indexes2) {
        // Pairs are compared only up to the shorter list, so with 3 new and 2 original indexes
        // only the first two pairs are checked; differing counts of real keys are caught by
        // compareKeyCounts instead.
        CompareResult crKeys = CompareResult.SUCCESS;

        for (int i = 0; i < indexes1.size(); i++) {
            if (i < indexes2.size()) {
                crKeys = compareKey(indexes1.get(i), indexes2.get(i));
                if (crKeys == CompareResult.FAILED)
                    return crKeys;
            }
        }

        return crKeys;
    }

    /**
     * compares table keys
     */
    private CompareResult compareKey(Index index1, Index index2) {
        // if both keys are VIRTUAL, they are compatible.
        if (index1.hasFlag(Index.IndexFlag.KEY_TYPE_VIRTUAL) && index2.hasFlag(Index.IndexFlag.KEY_TYPE_VIRTUAL))
            return CompareResult.SUCCESS;

        // The segment count is checked only after the both-virtual shortcut, so two virtual keys
        // match whatever their segments are.
        if (index1.segments.size() != index2.segments.size())
            return CompareResult.FAILED;

        // Fails only when one side is flagged duplicate and the other unique; if either side has
        // neither flag, this check passes.
        if (index1.hasFlag(Index.IndexFlag.DUPLICATE_KEY_MODE_MASK) && index2.hasFlag(Index.IndexFlag.UNIQUE_KEY_MODE_MASK) ||
                index2.hasFlag(Index.IndexFlag.DUPLICATE_KEY_MODE_MASK) && index1.hasFlag(Index.IndexFlag.UNIQUE_KEY_MODE_MASK))
            return CompareResult.FAILED;

        if (index1.hasFlag(Index.IndexFlag.KEY_TYPE_VIRTUAL) && index2.hasFlag(Index.IndexFlag.KEY_TYPE_REAL) ||
                index2.hasFlag(Index.IndexFlag.KEY_TYPE_VIRTUAL) && index1.hasFlag(Index.IndexFlag.KEY_TYPE_REAL))
            return CompareResult.FAILED;

        // The primary flag must be present on both keys or on neither.
        if (index1.hasFlag(Index.IndexFlag.KEY_PRIMARY_MASK) && !index2.hasFlag(Index.IndexFlag.KEY_PRIMARY_MASK) ||
            index2.hasFlag(Index.IndexFlag.KEY_PRIMARY_MASK) && !index1.hasFlag(Index.IndexFlag.KEY_PRIMARY_MASK))
            return CompareResult.FAILED;


        // compare key segments
        for (int i = 0; i < index1.segments.size(); i++) {
            // Segments are paired by position within the key.
            CompareResult SegmentResult = compareSegment(index1.segments.get(i), index2.segments.get(i));
            if (SegmentResult == CompareResult.FAILED)
                return SegmentResult;
        }

        return CompareResult.SUCCESS;
    }

    private CompareResult compareSegment(Segment segment1, Segment segment2) {
        // Segments match by column id. For direction, only an explicit ascending against
        // descending mismatch fails, and a segment with neither flag matches either direction.
        if (segment1.getColumn().getId() != segment2.getColumn().getId())
            return CompareResult.FAILED;

        if (segment1.hasFlag(Segment.SegmentFlag.SEG_DIR_ASCENDING_MASK) && segment2.hasFlag(Segment.SegmentFlag.SEG_DIR_DESCENDING_MASK) ||
            segment2.hasFlag(Segment.SegmentFlag.SEG_DIR_ASCENDING_MASK)  && segment1.hasFlag(Segment.SegmentFlag.SEG_DIR_DESCENDING_MASK))
            return CompareResult.FAILED;
        else
            return CompareResult.SUCCESS;
    }

    /**
     * checks if the given data sources are different in key name
     */
    private boolean hasKeyNameChange(List<Index> newIndexes, List<Index> originalIndexes) {
        // Keys are paired by id, not by position; only real keys that have a counterpart are
        // compared, so new key id 5 named "a" against original id 5 named "b" returns true.
        Index originalIndex;

        for (int i = 0; i < newIndexes.size(); i++) {
            originalIndex = null;
            Index newIndex = newIndexes.get(i);

            // find the key from the original data source
            for (int j = 0; j < originalIndexes.size(); j++) {
                if (originalIndexes.get(j).getId() == newIndex.getId()) {
                    originalIndex = originalIndexes.get(j);
                    break;
                }
            }

            if (newIndex.hasFlag(Index.IndexFlag.KEY_TYPE_REAL) && originalIndex != null) {
                if (!newIndex.getName().equals(originalIndex.getName()))
                    return true;
            }
        }
        return false;
    }

    /**
     * checks if a table is new, i.e. is included in the new loaded
     * repository but wasn't located in the original repository
     */
    private boolean isNewTable(String originalName, DbhLoader originalRepository) {
        // The name passed in is compared with String.equals against every original table, so the
        // match is case sensitive.
        for (Map.Entry<DataSourceId, DataSource> tablePair : originalRepository.tables.entrySet())
            if (tablePair.getValue().getName().equals(originalName))
                return false;

        return true;
    }

    /**
     * checks if the given data source is valid
     */
    private boolean isValid(DataSource newDataSource) {
        // Validation is done by a table operation against the local manager; a table that fails it
        // gets no change at all.
        return TableOperations.validateTable(newDataSource.getName(), newDataSource, ClientContext.getInstance().getLocalManager()).execute().isSuccess();
    }

    /**
     * converts a given data source to new definition
     */
    private DataSource convertDataSource2(DataSource newDataSource, DataSource originalDataSource) throws RepositoryException, CloneNotSupportedException {
        Logger.getInstance().logDev(true, "convertDataSource():>>>> ", new Object[0]);
        Logger.getInstance().logDev(true, "convertDataSource(): converting table %1$s", new Object[] {newDataSource.getName()});

        String convertedName = buildConvertedName(newDataSource.getId());
        // The converted definition starts from the original definition, not the new one, and gets
        // the generated name and key flags set on it.
        DataSource convertedDataSource = (DataSource) originalDataSource.deepCopy();
        convertedDataSource.setName(convertedName);

        //Set keys as "Magic" keys
        for (int i = 0; i < convertedDataSource.indexes.size(); i++) {
            // Every index of the converted definition gets MAGIC_KEY_MASK before the table is
            // dropped and opened.
            convertedDataSource.indexes.get(i).setFlag(Index.IndexFlag.MAGIC_KEY_MASK);
        }

        // delete the table if exists, create new one per the new definition

        OperationResult createResult = TableOperations.dropTable(convertedName, convertedDataSource, ClientContext.getInstance().getLocalManager()).execute();
        // A missing converted table is the expected case, so FILE_NOT_EXIST from the drop is
        // tolerated; any other drop failure aborts the conversion.
        if (!createResult.isSuccess()) {
            if (createResult.getErrorCode() != ErrorCode.FILE_NOT_EXIST)
                throw new RepositoryException(newDataSource.getName(), createResult.getErrorMessage());
        }

        convertedDataSource.setFlag(DataSource.TableFlag.CHECK_EXIST_MASK);
        OperationResult openResult = TableOperations.openTable(convertedName, convertedDataSource, AccessMode.WRITE, ClientContext.getInstance().getLocalManager()).execute();
        // The new table is opened for reading only after the converted table opened for writing;
        // either failure raises an exception carrying the new table's name.
        if (openResult.isSuccess())
            openResult = TableOperations.openTable(newDataSource.getName(), newDataSource, AccessMode.READ, ClientContext.getInstance().getLocalManager()).execute();

        if (!openResult.isSuccess())
            throw new RepositoryException(newDataSource.getName(), openResult.getErrorMessage());

        // run over all records in the original data source and convert/insert them one by one to the new converted data source
        copyRecords(newDataSource, convertedDataSource);

        // The new table is closed only after the converted table closes successfully, and only a
        // failure of the converted close raises an exception.
        OperationResult finalOpResult = TableOperations.closeTable(convertedDataSource, ClientContext.getInstance().getLocalManager()).execute();
        if (finalOpResult.isSuccess()) {
            TableOperations.closeTable(newDataSource, ClientContext.getInstance().getLocalManager()).execute();
        }

        if (!finalOpResult.isSuccess())
            throw new RepositoryException(newDataSource.getName(), finalOpResult.getErrorMessage());

        Logger.getInstance().logDev(true, "convertDataSource():<<<< ", new Object[0]);
        return convertedDataSource;
    }

    /**
     * copies records from the original data table to the new one with coercion
     */
    private void copyRecords(DataSource originalDataSource, DataSource targetDataSource) throws RepositoryException {
        OperationFactory operFactory = new OperationFactory(null);
        // Records are read through the first context and written through the second; here the
        // first argument is the table opened under the new definition.
        OperationContext originalContext = operFactory.createContext(originalDataSource, AccessMode.READ);
        OperationContext targetContext = operFactory.createContext(targetDataSource, AccessMode.WRITE);

        // prepare the tables before starting the actuall data copying
        prepareTable(originalContext, true);
        // Only the read side opens an index context, as the boolean flag chooses inside
        // prepareTable.
        prepareTable(targetContext, false);

        // open a cursor on the original data source
        RecordCursor cursor = TableOperations.createCursorFetch(originalContext, ClientContext.getInstance().getLocalManager());

        // The loop ends only on NO_RECORD. Any other read failure aborts the copy with a
        // RepositoryException, and the cursors are not closed. A failed insertRecord also aborts
        // the copy with a RepositoryException.
        while (true) {
            // Each execute moves the cursor forward and fills the read context's record buffer,
            // which mapRecordFields then reads.
            OperationResult readResult = cursor.execute();
            if (!readResult.isSuccess()) {
                if (readResult.getErrorCode() != ErrorCode.NO_RECORD)
                    throw new RepositoryException(originalDataSource.getName(), readResult.getErrorMessage());
                else
                    break;
            }

            // convert the fields
            mapRecordFields(originalDataSource, targetDataSource, originalContext.getRuntimeCursor().getRecord(), targetContext.getRuntimeCursor().getRecord());

            // set changed flag for all fields
            for (int i = 0; i < targetDataSource.columns.size(); i++)
                targetContext.getCursorDefinition().getUpdatedFields().set(i, true);

            // write the record to the target table
            OperationResult insertResult = TableOperations.insertRecord(targetContext, ClientContext.getInstance().getLocalManager()).execute();
            if (!insertResult.isSuccess())
                throw new RepositoryException(targetDataSource.getName(), insertResult.getErrorMessage());
        }

        // Teardown follows the same pairing as setup: the read side also closes its index context.
        finishTable(originalContext, true);
        finishTable(targetContext, false);
    }

    private void mapRecordFields(DataSource originalDataSource, DataSource targetDataSource, RecordBuffer originalRecord, RecordBuffer targetRecord)  {
        // The column map is built again for every record, pairing each target position with the
        // source position of the column that has the same id.
        KeyIndexMap indexMap = new KeyIndexMap(originalDataSource.columns, targetDataSource.columns);

        // set all the fields from the original DataSource in the the target DataSource
        for (int i = 0; i < targetDataSource.columns.size(); i++) {
            int originalColIndex = indexMap.mapIndex(i);
            Column targetColumn = targetDataSource.columns.get(i);
            FieldValue targetField = targetRecord.getField(i);

            // A column found by id whose type converts is converted; a column found whose type
            // does not convert, or a column not found at all, gets the target column's default
            // value and default null state.
            if (originalColIndex != -1) {
                Column originalColumn = originalDataSource.columns.get(originalColIndex);
                FieldValue originalField = originalRecord.getField(originalColIndex);
                DataTypes.FieldType fromType = DataTypes.FieldType.fromCode(originalColumn.getType());
                DataTypes.FieldType toType = DataTypes.FieldType.fromCode(targetColumn.getType());
                if (DataTypes.TypeCompat.isConvertible(fromType, toType))
                    convertField(originalColumn, targetColumn, originalField, targetField);
                else { // do not convert and that sets the value to default
                    targetField.setValue(targetColumn.getDefaultValue());
                    targetField.setNull(targetColumn.isDefaultNull());
                }
            } else {
                // the field doesn't exists in the original data source, set the fields default value
                targetField.setValue(targetColumn.getDefaultValue());
                targetField.setNull(targetColumn.isDefaultNull());
            }
        }
    }

    /**
     * converts a field type per given original column and target column
     */
    public void convertField(Column originalColumn, Column targetColumn, FieldValue originalField, FieldValue targetField) {
        // Null is copied first; when the source is null and the target disallows null, the target
        // gets its default value with null set to false.
        targetField.setNull(originalField.isNull());

        if (originalField.isNull()) {
            // CollumnNull is not supported - need to set the value to default
            if (!targetColumn.isNullAllowed()) {
                targetField.setValue(targetColumn.getDefaultValue());
                targetField.setNull(false);
            }
        } else {
            // The converter is chosen by the source column type only; the target column tells it
            // what to produce.
            FieldConverter converter = null;
            DataTypes.FieldType origFieldType = DataTypes.FieldType.fromCode(originalColumn.getType());
            switch (origFieldType) {
                case ALPHA:
                    converter = new AlphaFieldConverter();
                    break;
                case UNICODE:
                    converter = new UnicodeFieldConverter();
                    break;
                case NUMERIC:
                    converter = new NumericFieldConverter();
                    break;
                case BOOLEAN:
                    converter = new BooleanFieldConverter();
                    break;
                case DATE:
                    converter = new DateFieldConverter();
                    break;
                case TIME:
                    converter = new TimeFieldConverter();
                    break;
                case BLOB:
                    converter = new BlobFieldConverter();
                    break;
            }
            converter.convert(originalColumn, targetColumn, originalField, targetField);
        }
    }

    /**
     * Both index-context flags are set on every context; then the cursor is prepared, the index
     * context opened if asked, and the cursor opened, stopping at the first failure and throwing
     * with the data source name.
     */
    private void prepareTable(OperationContext operationContext, boolean shouldIndexContext) throws RepositoryException {
        // need to pass to calls the flag that indicates to open the index context
        operationContext.getCursorDefinition().setUseIndexContext(new BinaryValue(true));
        operationContext.getCursorDefinition().setOpenIndexContext(new BinaryValue(true));

        OperationResult openResult = TableOperations.prepareCursor(operationContext, ClientContext.getInstance().getLocalManager()).execute();

        if (openResult.isSuccess()) {
            if (shouldIndexContext)
                openResult = TableOperations.openIndexContext(ClientContext.getInstance().getLocalManager()).execute();

            if (openResult.isSuccess())
                openResult = TableOperations.openCursor(operationContext, ClientContext.getInstance().getLocalManager()).execute();
        }

        if (!openResult.isSuccess())
            throw new RepositoryException(operationContext.getCursorDefinition().dataSource.getName(), openResult.getErrorMessage());
    }

    /**
     * Undoes prepareTable in reverse order: close the cursor, close the index context if asked,
     * then release the cursor, stopping at the first failure.
     */
    private void finishTable(OperationContext operationContext, boolean shouldIndexContext) throws RepositoryException {
        OperationResult closeResult = TableOperations.closeCursor(operationContext, ClientContext.getInstance().getLocalManager()).execute();

        if (closeResult.isSuccess()) {
            if (shouldIndexContext)
                closeResult = TableOperations.closeIndexContext(ClientContext.getInstance().getLocalManager()).execute();

            if (closeResult.isSuccess())
                closeResult = TableOperations.releaseCursor(operationContext, ClientContext.getInstance().getLocalManager()).execute();
        }

        if (!closeResult.isSuccess())
            throw new RepositoryException(operationContext.getCursorDefinition().dataSource.getName(), closeResult.getErrorMessage());
    }

    /**
     * Saves all pending changes to database according to the present
     * pendingChanges field
     */
    public void commitChanges() {
        // When changes exist, the status is marked tables-incompatible and saved before any change
        // is applied. Changes apply in list order, and the first failure stops the rest and is
        // wrapped in an ExecutionException with a localized message. The outer catch rethrows any
        // throwable, checked ones included, without declaring it.
        try {
            SyncStatus status = SourceManager.getInstance().getStatus();

            if (pendingChanges.size() > 0) {
                status.setTablesIncompatible(true);
                status.save();
            }

            // run over all pending changes and commit them
            try {
                for (RepositoryChange change : pendingChanges)
                    change.apply();
            }
            catch (Exception e) {
                String errMsg = ClientContext.getInstance().getMessageString(ErrorCodes.CHANGES_APPLY_FAILED);
                throw new ExecutionException(errMsg, e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * clears pending changes
     */
    public void clearPendingChanges() {
        pendingChanges.clear();
    }

    /**
     * rethrows the given throwable without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged; the
        // caller's T is inferred as an unchecked type, and the RuntimeException return type lets
        // callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }



    /**
     * Maps a target column position to the source position of the first column with the same id;
     * with target ids [3, 9] and source ids [9, 1, 3] the map is {0→2, 1→0}.
     */
    private static class KeyIndexMap {
        private Hashtable<Integer, Integer> indexMap;

        public KeyIndexMap(ArrayList<Column> originCols, ArrayList<Column> targetCols) {
            indexMap = new Hashtable<Integer, Integer>();

            for (int i = 0; i < targetCols.size(); i++)
                for (int j = 0; j < originCols.size(); j++)
                    if (targetCols.get(i).getId() == originCols.get(j).getId()) {
                        indexMap.put(i, j);
                        break;
                    }
        }

        /**
         * Returns -1 for a target position with no source column of the same id.
         */
        public final int mapIndex(int key) {
            int index = -1;

            if (indexMap.containsKey(key))
                index = indexMap.get(key);

            return index;
        }
    }


	/*
	 * Dbh Loading
	 */

    private String readDataIdsValue() throws UnsupportedEncodingException {
        String dbhIdsValue = null;

        // The XML is scanned as text: the first "dbhDataIdsUrl" after the tokenizer position is
        // found, and the text up to the next '>' is split on double quotes. The first token must
        // equal "val", and the second, unescaped, is the value.
        if (ClientServices.getInstance().hasOfflineMessages()) {
            String messagesXml = ClientServices.getInstance().getOfflineMessagesXml();
            XmlTokenizer xmlParser = new XmlTokenizer(messagesXml);

            int index = xmlParser.getXml().indexOf("dbhDataIdsUrl", xmlParser.getPosition());
            // The extra 1 skips the single character that follows the element name.
            index += "dbhDataIdsUrl".length() + 1;
            xmlParser.setPosition(index);

            int pos = xmlParser.getXml().indexOf(">", xmlParser.getPosition());
            String content = xmlParser.readChars(pos);
            List<String> items =  XmlTokenizer.getTokens(content, "\"");
            GeneralUtils.assertTrue(items.get(0).equals("val"));
            dbhIdsValue = XmlTokenizer.unescape(items.get(1));
        }
        return dbhIdsValue;
    }

    private String buildConvertedName(DataSourceId dataSourceId) {
        // Sequence 4 and source id 7 give "cnv_4_7", so each data source id maps to one fixed
        // converted table name.
        return String.format("cnv_%1$s_%2$s", dataSourceId.getSequence(), dataSourceId.getSourceId());
    }
}
