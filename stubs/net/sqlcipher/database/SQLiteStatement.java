/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): a compiled statement, handing on to
 * android.database.sqlite.SQLiteStatement.
 */
package net.sqlcipher.database;

/**
 * Forwards each call to the wrapped Android statement; execute and simpleQuery calls rethrow
 * failures through translate, but binds and close do not. SQLCipher's class extends SQLiteProgram;
 * this one does not.
 */
public class SQLiteStatement {
	private final android.database.sqlite.SQLiteStatement statement;

	SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
		this.statement = statement;
	}

	public void bindNull(int index) {
		statement.bindNull(index);
	}

	public void bindLong(int index, long value) {
		statement.bindLong(index, value);
	}

	public void bindDouble(int index, double value) {
		statement.bindDouble(index, value);
	}

	public void bindString(int index, String value) {
		statement.bindString(index, value);
	}

	public void bindBlob(int index, byte[] value) {
		statement.bindBlob(index, value);
	}

	public void clearBindings() {
		statement.clearBindings();
	}

	public void execute() {
		try {
			statement.execute();
		} catch (RuntimeException e) {
			throw SQLiteException.translate(e);
		}
	}

	public long executeInsert() {
		try {
			return statement.executeInsert();
		} catch (RuntimeException e) {
			throw SQLiteException.translate(e);
		}
	}

	public int executeUpdateDelete() {
		try {
			return statement.executeUpdateDelete();
		} catch (RuntimeException e) {
			throw SQLiteException.translate(e);
		}
	}

	public long simpleQueryForLong() {
		try {
			return statement.simpleQueryForLong();
		} catch (RuntimeException e) {
			throw SQLiteException.translate(e);
		}
	}

	public String simpleQueryForString() {
		try {
			return statement.simpleQueryForString();
		} catch (RuntimeException e) {
			throw SQLiteException.translate(e);
		}
	}

	public void close() {
		statement.close();
	}
}
