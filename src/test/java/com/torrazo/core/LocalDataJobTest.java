/*
 * Builds the state an earlier start would leave: cached repository files and a local Customers
 * table with one row, made from the old two-field definition. It then starts the LocalDb program,
 * whose server sends a definition with three fields. The test checks that the client adopts the
 * server's definition and that the finish of the start converts the SQLite table, keeping the
 * existing row and filling the new column. OfflineStartJobTest reuses earlierStart and OLD_DBH, so
 * both are package-visible.
 */
package com.torrazo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.datasource.DataSource;
import com.torrazo.richclient.local.ClientServices;
import com.torrazo.richclient.repository.sync.RepositorySynchronizerTest;
import com.torrazo.richclient.local.data.operations.table.TableOperations;
import com.torrazo.richclient.sources.SourceManager;
import com.torrazo.sql.SqliteGateway;
import com.torrazo.util.db.AccessMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17/J18: the first reply's local database and repository; a change of the server's repository reaches the local table. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataJobTest extends RunningAppJob {
	/**
	 * The old repository entry for Customers in database LOCALDB: two fields, Id and Name (length
	 * 4), and one key on field 1.
	 */
	static final String OLD_DBH = "<DBH isn=\"1\" ctl_idx=\"1\" name=\"Customers\" dbase_name=\"LOCALDB\" flags=\"0\"><FLDS>"
			+ "<FLD isn=\"1\" Attr=\"N\" Storage=\"3\" length=\"4\" Name=\"Id\"/><FLD isn=\"2\" Attr=\"A\" Storage=\"1\" length=\"4\" Name=\"Name\"/>"
			+ "</FLDS><SEGS><SEG isn=\"1\" fld_isn=\"1\" flags=\"0\"/></SEGS><KEYS><KEY isn=\"1\" flags=\"0\" KeyDBName=\"K1\"><segment isn=\"1\"/></KEY></KEYS></DBH>";

	/** what an earlier start left: the repository it read (in the cache) and a table made by it, with a row */
	static void earlierStart() {
		RepositorySynchronizerTest.cache("/sample/localdb_ids.xml", "<dbhDataIds><dbhDataId dbhDataURL=\"/sample/localdb_dbh1.xml\"/></dbhDataIds>");
		RepositorySynchronizerTest.cache("/sample/localdb_dbh1.xml", OLD_DBH);
		// The same definition is parsed again to get a DataSource. Opening it with write access
		// must succeed before the row (1, Al) is inserted.
		DataSource ds = RepositorySynchronizerTest.load(OLD_DBH).tables.values().iterator().next();
		assertTrue(TableOperations.openTable(ds.getName(), ds, AccessMode.WRITE, SourceManager.getInstance()).execute().isSuccess());
		RepositorySynchronizerTest.insert(ds, 1L, "Al");
	}

	static boolean hasColumn(String table, String column) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(CoreApplication.getInstance().getDatabasePath("localdb.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		// The cursor is closed by try-with-resources before the finally block closes the database.
		try (Cursor info = db.rawQuery("PRAGMA table_info(" + SqliteGateway.quoteName(table) + ")", null)) {
			while (info.moveToNext())
				if (column.equals(info.getString(1)))
					return true;
			return false;
		} finally {
			db.close();
		}
	}

	@Test
	public void theServersRepositoryChangeReachesTheLocalTable() throws Exception {
		earlierStart();
		app = RunningApp.start("LocalDb");

		// The database LOCALDB must map to localdb.db, the same file hasColumn opens.
		assertEquals("localdb.db", ClientServices.getInstance().getDatabaseConfig().getDatabase("LOCALDB").getLocation());
		DataSource customers = ClientContext.current().getDataCache().getDbhLoader().tables.values().iterator().next();
		// The loader holds the server's definition as soon as the start returns, while the table
		// itself is changed later.
		assertEquals("the server's definition, with City", 3, customers.columns.size());
		// the start's finish (on the client thread) converts the table to it
		RunningApp.waitUntil("the local table has no column City", () -> hasColumn(customers.getName(), "City"));
		// The existing row survives the conversion: Name is padded to its four characters, and the
		// new column holds NY.
		assertEquals("[1|Al  |NY ]", RepositorySynchronizerTest.rows(customers).toString());
	}
}
