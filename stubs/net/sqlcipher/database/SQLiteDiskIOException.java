/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): one of its exceptions.
 */
package net.sqlcipher.database;

public class SQLiteDiskIOException extends SQLiteException {
	public SQLiteDiskIOException(String message) {
		super(message);
	}
}
