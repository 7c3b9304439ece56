/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): one of its exceptions.
 */
package net.sqlcipher.database;

public class SQLiteConstraintException extends SQLiteException {
	public SQLiteConstraintException(String message) {
		super(message);
	}
}
