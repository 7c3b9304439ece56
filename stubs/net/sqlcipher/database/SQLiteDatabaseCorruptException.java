/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): one of its exceptions.
 */
package net.sqlcipher.database;

public class SQLiteDatabaseCorruptException extends SQLiteException {
	public SQLiteDatabaseCorruptException(String message) {
		super(message);
	}
}
