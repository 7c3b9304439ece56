/*
 * Builds local tables from one repository, fills them, then hands the server's repository to a
 * RepositorySynchronizer registered on the data cache. After ClientServices.finishStartup, the
 * tests check the resulting tables and sync status. In the server repository Customers gains a
 * City field, and table isn 2 changes from Orders to Sales. The second test drops the conversion
 * table beforehand to force a failure. The tests share the EncryptedCache, the SourceManager
 * status, the data cache's synchronizer, the launcher mode and the SQLite connections. cleanUp
 * resets all of these after each test.
 */
package com.torrazo.richclient.repository.sync;

import static org.junit.Assert.*;

import com.torrazo.http.Loopback;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.cache.EncryptedCache;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.local.ClientServices;
import com.torrazo.richclient.local.data.gateway.commands.RecordCursor;
import com.torrazo.richclient.local.data.operations.OperationContext;
import com.torrazo.richclient.local.data.operations.table.TableOperations;
import com.torrazo.richclient.sources.ExecutionException;
import com.torrazo.richclient.sources.SourceManager;
import com.torrazo.richclient.sources.SyncStatus;
import com.torrazo.richclient.taskinfo.dbh.DbhLoader;
import com.torrazo.richclient.taskinfo.dbh.RepositoryDecoder;
import com.torrazo.richclient.value.model.ErrorCode;
import com.torrazo.richclient.value.model.RecordBuffer;
import com.torrazo.sql.SqliteGateway;
import com.torrazo.util.db.AccessMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The repository the local tables were made with (kept in the cache under the data ids value)
 * against the one the server sends: a table with a new field is converted with its rows, a
 * renamed table is renamed, and the start's finish applies the changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Loopback.App.class)
public class RepositorySynchronizerTest {

	/**
	 * Every table gets one key with a single segment on field 1.
	 */
	static final String KEY = "<SEGS><SEG isn=\"1\" fld_isn=\"1\" flags=\"0\"/></SEGS>"
			+ "<KEYS><KEY isn=\"1\" flags=\"0\" KeyDBName=\"K1\"><segment isn=\"1\"/></KEY></KEYS>";
	static final String ID_NAME = "<FLD isn=\"1\" Attr=\"N\" Storage=\"3\" length=\"4\" Name=\"Id\"/>"
			+ "<FLD isn=\"2\" Attr=\"A\" Storage=\"1\" length=\"4\" Name=\"Name\"/>";
	/**
	 * City has length 3 and the default "NY", so converted rows get the padded value "NY ".
	 */
	static final String CITY = "<FLD isn=\"3\" Attr=\"A\" Storage=\"1\" length=\"3\" Name=\"City\" defaultvalue=\"NY\"/>";

	static String dbh(int isn, String name, String fields) {
		return "<DBH isn=\"" + isn + "\" ctl_idx=\"1\" name=\"" + name + "\" dbase_name=\"main\" flags=\"0\"><FLDS>" + fields
				+ "</FLDS>" + KEY + "</DBH>";
	}

	/**
	 * Both tables use the same dbase_name and key, and differ only in isn, name and fields.
	 */
	static final String LOCAL = "<DBHS>" + dbh(1, "Customers", ID_NAME) + dbh(2, "Orders", ID_NAME) + "</DBHS>";
	/**
	 * Isn 1 keeps its name and gains City. Isn 2 keeps its fields but is named Sales.
	 */
	static final String SERVER = "<DBHS>" + dbh(1, "Customers", ID_NAME + CITY) + dbh(2, "Sales", ID_NAME) + "</DBHS>";

	public static DbhLoader load(String xml) {
		DbhLoader loader = new DbhLoader();
		new RepositoryDecoder(xml.getBytes(StandardCharsets.UTF_8), loader);
		return loader;
	}

	/**
	 * A table missing from the loader fails the test with the table's name.
	 */
	static DataSource table(DbhLoader loader, String name) {
		for (DataSource ds : loader.tables.values())
			if (ds.getName().equals(name))
				return ds;
		throw new AssertionError(name);
	}

	public static void insert(DataSource ds, long id, String name) {
		OperationContext ctx = new OperationContext(ds, AccessMode.WRITE);
		RecordBuffer record = ctx.getRuntimeCursor().getRecord();
		record.getField(0).setValue(id);
		record.getField(0).setNull(false);
		record.getField(1).setValue(name);
		record.getField(1).setNull(false);
		// Every insert must succeed; a failed one fails the test at this point.
		assertTrue(TableOperations.insertRecord(ctx, SourceManager.getInstance()).execute().isSuccess());
	}

	public static List<String> rows(DataSource ds) {
		OperationContext ctx = new OperationContext(ds, AccessMode.READ);
		ctx.getSearch().index = ds.indexes.get(0);
		RecordCursor cursor = TableOperations.createCursorFetch(ctx, SourceManager.getInstance());
		List<String> rows = new ArrayList<String>();
		while (cursor.execute().isSuccess()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < ds.columns.size(); i++)
				row.append(i > 0 ? "|" : "").append(ctx.getRuntimeCursor().getRecord().getField(i).getValue());
			rows.add(row.toString());
		}
		cursor.close();
		return rows;
	}

	public static void cache(String name, String content) {
		EncryptedCache.getInstance().writeEntry(name, content.getBytes(StandardCharsets.UTF_8), null);
	}

	static RepositorySynchronizer synchronize() throws Exception {
		// the cached data ids document names the file of each table's definition
		cache("dbh/ids.xml", "<dbhDataIds><dbhDataId dbhDataURL=\"dbh/1.xml\"/><dbhDataId dbhDataURL=\"dbh/2.xml\"/></dbhDataIds>");
		cache("dbh/1.xml", dbh(1, "Customers", ID_NAME));
		cache("dbh/2.xml", dbh(2, "Orders", ID_NAME));
		RepositorySynchronizer sync = new RepositorySynchronizer();
		sync.setRepositoryBytes(SERVER.getBytes(StandardCharsets.UTF_8));
		// The value handed over names, URL-encoded, the cached data ids entry written above.
		sync.handleRepositoryChanges(load(SERVER), "dbh%2Fids.xml%7C20240101");
		// The synchronizer is registered on the data cache, where cleanUp later removes it.
		ClientContext.current().getDataCache().setSynchronizer(sync);
		return sync;
	}

	@After
	public void cleanUp() {
		ClientContext.current().getDataCache().setSynchronizer(null);
		SourceManager.getInstance().getStatus().reset();
		ClientLauncher.setMode(ClientLauncher.ClientMode.UNINITIALIZED);
		SqliteGateway.getInstance().disconnectAll();
	}

	@Test
	public void changesOfTheServerRepositoryAreAppliedToTheLocalTables() throws Exception {
		SourceManager mgr = SourceManager.getInstance();
		DbhLoader local = load(LOCAL);
		for (DataSource ds : local.tables.values())
			assertTrue(TableOperations.openTable(ds.getName(), ds, AccessMode.WRITE, mgr).execute().isSuccess());
		// Rows are inserted out of key order and read back in key order.
		insert(table(local, "Customers"), 2, "Bob");
		insert(table(local, "Customers"), 1, "Al");
		insert(table(local, "Orders"), 7, "Pen");
		synchronize();

		ClientServices.getInstance().finishStartup();

		DbhLoader server = load(SERVER);

		// Both rows are converted with City filled from its default, and names keep their length-4
		// padding.
		assertEquals("[1|Al  |NY , 2|Bob |NY ]", rows(table(server, "Customers")).toString());
		assertEquals("[7|Pen]", rows(table(server, "Sales")).toString());
		// After the rename, no table is left under the old name Orders.
		assertEquals(ErrorCode.FILE_NOT_EXIST,
				TableOperations.validateTable("Orders", table(local, "Orders"), mgr).execute().getErrorCode());
		assertFalse(mgr.getStatus().getTablesIncompatible());
		// The converted table keeps its unique key, so inserting id 1 again is refused.
		OperationContext dup = new OperationContext(table(server, "Customers"), AccessMode.WRITE);
		dup.getRuntimeCursor().getRecord().getField(0).setValue(1L);
		dup.getRuntimeCursor().getRecord().getField(0).setNull(false);
		assertEquals(ErrorCode.DUPLICATE_KEY, TableOperations.insertRecord(dup, mgr).execute().getErrorCode());
	}

	/**
	 * A change that cannot be applied ends the start, and the tables stay marked incompatible
	 * (also in the stored status) so that no local start uses them.
	 */
	@Test
	public void aFailedChangeLeavesTheTablesMarkedIncompatible() throws Exception {
		SourceManager mgr = SourceManager.getInstance();
		DbhLoader local = load(LOCAL);
		for (DataSource ds : local.tables.values())
			assertTrue(TableOperations.openTable(ds.getName(), ds, AccessMode.WRITE, mgr).execute().isSuccess());
		synchronize();
		// the converted copy is lost before the changes are committed
		DataSource converted = (DataSource) table(local, "Customers").deepCopy();
		converted.setName("cnv_1_1");
		assertTrue(TableOperations.dropTable("cnv_1_1", converted, mgr).execute().isSuccess());

		try {
			ClientServices.getInstance().finishStartup();
			fail("the changes were applied");
		} catch (ExecutionException e) {
			// The failure reaches the caller as an ExecutionException whose cause is the
			// RepositoryException.
			assertTrue(e.getCause() instanceof RepositoryException);
		}
		assertTrue(mgr.getStatus().getTablesIncompatible());
		// A new SyncStatus shows the mark outlives the in-memory status of the manager.
		assertTrue(new SyncStatus().getTablesIncompatible());
	}
}
