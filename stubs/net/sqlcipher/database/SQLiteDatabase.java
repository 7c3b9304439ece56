/*
 * Stand-in for SQLCipher for Android (net.sqlcipher). SQLCipher's encryption lives in its native
 * library, which cannot load on the JVM, so this database is plain SQLite: every call hands on to
 * android.database.sqlite.SQLiteDatabase and the password is not used.
 */
package net.sqlcipher.database;

import android.content.Context;

public class SQLiteDatabase {

	/**
	 * Empty here, whereas SQLCipher's CursorFactory declares a newCursor method that its queries
	 * call.
	 */
	public interface CursorFactory {
	}

	private final android.database.sqlite.SQLiteDatabase database;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * SQLCipher loads its native libraries here; Android's SQLite needs none.
	 */
	public static void loadLibs(Context context) {
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
		try {
			// The factory is ignored and null is passed on, whereas SQLCipher builds query cursors
			// with a non-null factory.
			return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
		} catch (RuntimeException e) {
			throw SQLiteException.translate(e);
		}
	}

	public void execSQL(String sql) {
		try {
			database.execSQL(sql);
		} catch (RuntimeException e) {
			throw SQLiteException.translate(e);
		}
	}

	public void execSQL(String sql, Object[] args) {
		try {
			database.execSQL(sql, args);
		} catch (RuntimeException e) {
			throw SQLiteException.translate(e);
		}
	}

	public net.sqlcipher.Cursor rawQuery(String sql, String[] args) {
		try {
			return new CipherCursor(database.rawQuery(sql, args));
		} catch (RuntimeException e) {
			throw SQLiteException.translate(e);
		}
	}

	public SQLiteStatement compileStatement(String sql) {
		try {
			return new SQLiteStatement(database.compileStatement(sql));
		} catch (RuntimeException e) {
			throw SQLiteException.translate(e);
		}
	}

	public void beginTransaction() {
		database.beginTransaction();
	}

	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	public void endTransaction() {
		try {
			database.endTransaction();
		} catch (RuntimeException e) {
			throw SQLiteException.translate(e);
		}
	}

	public boolean inTransaction() {
		return database.inTransaction();
	}

	public boolean isOpen() {
		return database.isOpen();
	}

	public String getPath() {
		return database.getPath();
	}

	public void close() {
		database.close();
	}
}
