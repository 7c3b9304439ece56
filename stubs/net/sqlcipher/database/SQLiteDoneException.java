/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): one of its exceptions.
 */
package net.sqlcipher.database;

public class SQLiteDoneException extends SQLiteException {
	public SQLiteDoneException(String message) {
		super(message);
	}
}
