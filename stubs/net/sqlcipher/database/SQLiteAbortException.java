/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): one of its exceptions.
 */
package net.sqlcipher.database;

public class SQLiteAbortException extends SQLiteException {
	public SQLiteAbortException(String message) {
		super(message);
	}
}
