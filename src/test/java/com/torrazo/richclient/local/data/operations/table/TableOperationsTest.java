/*
 * Turns a DBH definition into a DataSource, then creates, fills, reads, locates, deletes from and
 * drops its SQLite table through TableOperations. Each TableOperations call returns an operation,
 * and its execute result gives success or an ErrorCode. An OperationContext carries the record
 * buffer that is written and read back. readAll opens its own read context on the first index and
 * fetches until execute stops succeeding. closeDatabases disconnects every connection after each
 * test, so no test sees an open connection.
 */
package com.torrazo.richclient.local.data.operations.table;

import static org.junit.Assert.*;

import com.torrazo.http.Loopback;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.engine.data.locate.provider.DcValueProvider;
import com.torrazo.richclient.engine.dataview.locate.columns.DataViewColumn;
import com.torrazo.richclient.engine.dataview.locate.providers.SearchValueProvider;
import com.torrazo.richclient.engine.dataview.locate.request.DcRequestKind;
import com.torrazo.richclient.local.data.gateway.commands.RecordCursor;
import com.torrazo.richclient.local.data.operations.OperationContext;
import com.torrazo.richclient.local.data.operations.OperationFactory;
import com.torrazo.richclient.sources.SourceManager;
import com.torrazo.richclient.taskinfo.dbh.DbhLoader;
import com.torrazo.richclient.taskinfo.dbh.RepositoryDecoder;
import com.torrazo.richclient.value.model.ErrorCode;
import com.torrazo.sql.SqliteGateway;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.db.AccessMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The local table of a DBH definition, its records written, read in key order, located and
 * deleted through the table operations on real SQLite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Loopback.App.class)
public class TableOperationsTest {

	/** a table with a unique real key on Id (flags 0: unique, real, ascending) */
	static final String CUSTOMERS = "<DBH isn=\"1\" ctl_idx=\"1\" name=\"Customers\" dbase_name=\"maindb\" flags=\"0\">"
			+ "<FLDS><FLD isn=\"1\" Attr=\"N\" Storage=\"3\" length=\"4\" Name=\"Id\"/>"
			+ "<FLD isn=\"2\" Attr=\"A\" Storage=\"1\" length=\"6\" AllowNull=\"1\" Name=\"Name\" defaultvalue=\"\"/></FLDS>"
			+ "<SEGS><SEG isn=\"1\" fld_isn=\"1\" flags=\"0\"/></SEGS>"
			+ "<KEYS><KEY isn=\"1\" flags=\"0\" KeyDBName=\"CustId\"><segment isn=\"1\"/></KEY></KEYS></DBH>";

	/**
	 * The decoder fills the loader with the tables it finds. Exactly one is expected and returned.
	 */
	static DataSource parse(String dbh) {
		DbhLoader loader = new DbhLoader();
		new RepositoryDecoder(dbh.getBytes(StandardCharsets.UTF_8), loader);
		assertEquals(1, loader.tables.size());
		return loader.tables.values().iterator().next();
	}

	/**
	 * Each field is given its value and also marked non-null. The same buffer is overwritten by
	 * every call.
	 */
	static void write(OperationContext ctx, long id, String name) {
		ctx.getRuntimeCursor().getRecord().getField(0).setValue(id);
		ctx.getRuntimeCursor().getRecord().getField(0).setNull(false);
		ctx.getRuntimeCursor().getRecord().getField(1).setValue(name);
		ctx.getRuntimeCursor().getRecord().getField(1).setNull(false);
	}

	static List<String> readAll(DataSource ds, SourceManager mgr) {
		OperationContext ctx = new OperationFactory(mgr).createContext(ds, AccessMode.READ);
		// The index is set before the cursor is created, so rows come back in key order: inserts
		// of 3, 1, 2 read back as 1, 2, 3.
		ctx.getSearch().index = ds.indexes.get(0);
		RecordCursor cursor = TableOperations.createCursorFetch(ctx, mgr);
		List<String> rows = new ArrayList<String>();
		// The loop ends at the first fetch that does not succeed, such as past the last row.
		while (cursor.execute().isSuccess())
			rows.add(ctx.getRuntimeCursor().getRecord().getField(0).getValue() + ":"
					+ ctx.getRuntimeCursor().getRecord().getField(1).getValue());
		cursor.close();
		return rows;
	}

	@After
	public void closeDatabases() {
		SqliteGateway.getInstance().disconnectAll();
	}

	@Test
	public void tableFromDbhWrittenReadLocatedAndDeleted() {
		SourceManager mgr = SourceManager.getInstance();
		DataSource ds = parse(CUSTOMERS);
		// The table name comes from dbase_name upper-cased, so "maindb" gives "MAINDB".
		assertEquals("MAINDB", ds.getTableName());

		// Opening for reading fails while the table does not exist. The write open that follows
		// lets the check succeed.
		assertEquals(ErrorCode.FILE_NOT_EXIST, TableOperations.openTable("Customers", ds, AccessMode.READ, mgr).execute().getErrorCode());
		assertTrue(TableOperations.openTable("Customers", ds, AccessMode.WRITE, mgr).execute().isSuccess());
		assertTrue(TableOperations.checkTable("Customers", ds, mgr).execute().isSuccess());

		// One write context is reused for every insert, and write replaces its buffer each time.
		OperationContext w = new OperationFactory(mgr).createContext(ds, AccessMode.WRITE);
		write(w, 3, "Cy");
		assertTrue(TableOperations.insertRecord(w, mgr).execute().isSuccess());
		write(w, 1, "Al");
		assertTrue(TableOperations.insertRecord(w, mgr).execute().isSuccess());
		write(w, 2, "Bob");
		assertTrue(TableOperations.insertRecord(w, mgr).execute().isSuccess());
		write(w, 2, "Dup");
		// Id 2 is already stored, so the unique key refuses the second row with that id.
		assertEquals(ErrorCode.DUPLICATE_KEY, TableOperations.insertRecord(w, mgr).execute().getErrorCode());

		assertEquals("[1:Al, 2:Bob, 3:Cy]", readAll(ds, mgr).toString());

		// the incremental search of a data view for names starting with "B": its range bounds are
		// min/max values
		OperationContext q = new OperationFactory(mgr).createContext(ds, AccessMode.WRITE);
		q.getSearch().index = ds.indexes.get(0);
		// The search text "B" is applied to column 1, the Name field.
		DcValueProvider search = new SearchValueProvider(new DcValueProvider(), "B", new DataViewColumn(1, FieldType.ALPHA, false, false));
		q.getResult().setLocateValues(search.createValues(EnumSet.of(DcRequestKind.RANGE)));
		// Both the locate and the bottom fetch land on Bob, so Bob is the only record within the
		// range.
		assertTrue(TableOperations.createLocate(q, mgr).execute().isSuccess());
		assertEquals("Bob", q.getResult().getRecord().getField(1).getValue());
		assertTrue(TableOperations.createFetchBottom(q, mgr).execute().isSuccess());
		assertEquals("Bob", q.getResult().getRecord().getField(1).getValue());

		assertTrue(TableOperations.deleteRecord(q, mgr).execute().isSuccess());
		// The record was already deleted, so a second delete finds nothing.
		assertEquals(ErrorCode.NO_RECORD, TableOperations.deleteRecord(q, mgr).execute().getErrorCode());
		assertEquals("[1:Al, 3:Cy]", readAll(ds, mgr).toString());

		assertTrue(TableOperations.dropTable("Customers", ds, mgr).execute().isSuccess());
		// After the drop, the old write context gets FILE_NOT_EXIST instead of creating the table
		// again.
		assertEquals(ErrorCode.FILE_NOT_EXIST, TableOperations.insertRecord(w, mgr).execute().getErrorCode());
	}
}
