/*
 * Runs SqlLibrary, taken from a SqliteGateway, against an in-memory SQLCipher database. Table t(a,
 * b) is made fresh before each test and the database is closed after it. Each statement is
 * prepared first and then run with an sqlda whose text variables fill its placeholders. Results
 * are read either from the statement's cursor or fetched into an sqlda. The tests cover binding, a
 * NULL that follows a skipped pair entry, closing a statement, and reading a 64-bit integer
 * without losing digits.
 */
package com.torrazo.sql;

import static org.junit.Assert.*;

import com.prirara.java.elemnts.Ref;
import com.torrazo.http.Loopback;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Statements with parameters run through the library on real SQLite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Loopback.App.class)
public class SqlLibraryTest {

	private final SqliteGateway gateway = new SqliteGateway();
	/**
	 * lib is the gateway's own executor, so the fetch below can find a statement that was
	 * registered in gateway.cursorRefs.
	 */
	private final SqlLibrary lib = gateway.executor;
	private DbConnection conn;

	@Before
	public void openDatabase() {
		conn = new DbConnection("T", ":memory:", "");
		// The database is opened directly in memory, so each test starts from an empty table t.
		conn.database = SQLiteDatabase.openOrCreateDatabase(":memory:", "", null);
		conn.database.execSQL("CREATE TABLE t (a TEXT, b TEXT)");
	}

	@After
	public void closeDatabase() {
		conn.database.close();
	}

	/** an sqlda of text values; null makes a NULL entry and "pair" a pair entry, which is never bound */
	private SqldaHandler sqlda(String... values) {
		SqldaHandler sqlda = new SqldaHandler(gateway);
		sqlda.allocate(values.length);
		for (int i = 0; i < values.length; i++) {
			ColumnBinding var = sqlda.vars.get(i);
			var.affinity = SqlTypes.TypeAffinity.TYPE_AFFINITY_TEXT;
			if ("pair".equals(values[i]))
				var.pairIndex = -2;
			var.value = values[i];
			// A nullIndicator of 1 marks the NULL entry; every other entry gets 0.
			var.nullIndicator = values[i] == null ? 1 : 0;
		}
		return sqlda;
	}

	@Test
	public void queryTakesTheValuesOfItsVariables() {
		conn.database.execSQL("INSERT INTO t VALUES ('x', '1'), ('y', '2')");
		StatementHandle stmt = new StatementHandle("s", "SELECT a FROM t WHERE b = ?");
		assertEquals(0, lib.prepare(conn, stmt, null));
		// Binding "2" to b selects only the row ('y', '2'), so the cursor holds one row whose
		// first column is y.
		assertEquals(0, lib.prepareAndExecute(conn, stmt, new Sql3Cursor(1, "c", sqlda("2"))));
		assertEquals(1, stmt.cursor.getCount());
		assertEquals("y", stmt.cursor.getString(0));
	}

	@Test
	public void nullAfterAPairEntryIsBoundAtItsOwnPlaceholder() {
		StatementHandle stmt = new StatementHandle("s", "INSERT INTO t VALUES (?, ?)");
		assertEquals(0, lib.prepare(conn, stmt, null));
		// The pair entry takes no placeholder, so x binds to a and the null to b; the query on b
		// IS NULL then finds exactly that one row.
		assertEquals(0, lib.executeWithParams(sqlda("pair", "x", null), stmt, conn, new Ref<Integer>(0), false));
		Cursor rows = conn.database.rawQuery("SELECT a FROM t WHERE b IS NULL", null);
		assertEquals(1, rows.getCount());
		rows.close();
	}

	@Test
	public void aStatementRunWithItsParametersClosesWithoutAnError() {
		StatementHandle stmt = new StatementHandle("s", "INSERT INTO t VALUES (?, ?)");
		assertEquals(0, lib.prepare(conn, stmt, null));
		assertEquals(0, lib.executeWithParams(sqlda("x", "y"), stmt, conn, new Ref<Integer>(0), false));
		assertEquals(0, lib.closeStatement(conn, stmt));
		assertFalse(stmt.opened);
	}

	@Test
	public void aSixtyFourBitIntegerIsFetchedWhole() {
		conn.database.execSQL("CREATE TABLE n (v INTEGER)");
		// 5000000000 is above 2147483647, the int maximum, so any 32-bit read along the way would
		// change it.
		conn.database.execSQL("INSERT INTO n VALUES (5000000000)");
		StatementHandle stmt = new StatementHandle("s", "SELECT v FROM n");
		assertEquals(0, lib.prepare(conn, stmt, null));
		assertEquals(0, lib.prepareAndExecute(conn, stmt, new Sql3Cursor(1, "c", null)));
		// Registered under id 1, the same id as the Sql3Cursor passed to fetch.
		gateway.cursorRefs.put(1, stmt);
		SqldaHandler row = new SqldaHandler(gateway);
		row.allocate(1);
		// SQL3TYPE_I8 asks fetch for an eight-byte integer, which the Long comparison below
		// depends on.
		row.vars.get(0).type = SqlTypes.SqlType.SQL3TYPE_I8;
		assertEquals(0, lib.fetch(new Sql3Cursor(1, "c", row), row));
		assertEquals(5000000000L, row.vars.get(0).value);
		// and so is the first row a statement run as a query gives back
		Ref<Object[]> first = new Ref<Object[]>(null);
		assertEquals(0, lib.executeStatement("SELECT v FROM n", conn, true, first));
		assertEquals(5000000000L, first.value[0]);
	}
}
