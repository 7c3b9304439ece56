/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): one of its exceptions.
 */
package net.sqlcipher.database;

public class SQLiteMisuseException extends SQLiteException {
	public SQLiteMisuseException(String message) {
		super(message);
	}
}
