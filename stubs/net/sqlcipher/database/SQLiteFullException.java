/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): one of its exceptions.
 */
package net.sqlcipher.database;

public class SQLiteFullException extends SQLiteException {
	public SQLiteFullException(String message) {
		super(message);
	}
}
