/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): its exception hierarchy, which the
 * stand-in raises in place of the android.database.sqlite exceptions (see translate()).
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {
	public SQLiteException() {
	}

	public SQLiteException(String message) {
		super(message);
	}

	public SQLiteException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The SQLCipher exception that matches an android.database.sqlite one.
	 */
	static SQLiteException translate(RuntimeException e) {
		String msg = e.getMessage();
		if (e instanceof android.database.sqlite.SQLiteConstraintException)
			return new SQLiteConstraintException(msg);
		if (e instanceof android.database.sqlite.SQLiteDatabaseCorruptException)
			return new SQLiteDatabaseCorruptException(msg);
		if (e instanceof android.database.sqlite.SQLiteAbortException)
			return new SQLiteAbortException(msg);
		if (e instanceof android.database.sqlite.SQLiteDoneException)
			return new SQLiteDoneException(msg);
		if (e instanceof android.database.sqlite.SQLiteFullException)
			return new SQLiteFullException(msg);
		if (e instanceof android.database.sqlite.SQLiteMisuseException)
			return new SQLiteMisuseException(msg);
		if (e instanceof android.database.sqlite.SQLiteDiskIOException)
			return new SQLiteDiskIOException(msg);
		return new SQLiteException(msg, e);
	}
}
