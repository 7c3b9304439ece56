/*
 * Holds one named SQL statement's text and, as the statement is used, its compiled SQLCipher
 * statement, its open cursor and flags for whether it is prepared and opened.
 */
package com.torrazo.sql;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteStatement;

/**
 * A statement of the gateway: its text, the compiled statement, and the cursor of its result
 * while it is open.
 */
public class StatementHandle {
	public String name;
	public String sql;
	public SQLiteStatement statement;
	public Cursor cursor;
	public boolean prepared;
	public boolean opened;

	public StatementHandle(String name, String sql) {
		this.name = name;
		this.sql = sql;
	}
}
