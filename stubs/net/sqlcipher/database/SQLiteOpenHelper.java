/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): opens the database through
 * android.database.sqlite.SQLiteOpenHelper; the password is not used (plain SQLite).
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
	private final android.database.sqlite.SQLiteOpenHelper helper;
	private SQLiteDatabase database;

	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		// The CursorFactory argument is dropped here and null is passed on, unlike SQLCipher,
		// which uses the factory to build its cursors.
		helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(wrap(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
			}
		};
	}

	private SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
		if (database == null)
			database = new SQLiteDatabase(db);
		return database;
	}

	/**
	 * The password is ignored and the file stays plain SQLite, whereas SQLCipher uses the password
	 * as the key that encrypts and decrypts the database.
	 */
	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		try {
			return wrap(helper.getWritableDatabase());
		} catch (RuntimeException e) {
			throw SQLiteException.translate(e);
		}
	}

	public synchronized SQLiteDatabase getWritableDatabase(char[] password) {
		return getWritableDatabase(new String(password));
	}

	public synchronized SQLiteDatabase getReadableDatabase(String password) {
		return getWritableDatabase(password);
	}

	public synchronized void close() {
		helper.close();
		database = null;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
