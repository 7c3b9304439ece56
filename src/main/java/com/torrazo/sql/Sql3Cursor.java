/*
 * Pairs a cursor id and name with the SQLDA that binds the cursor's variables.
 */
package com.torrazo.sql;

/**
 * A cursor of the gateway: its id (the key of its statement in the gateway's cursor table), its
 * name and the SQLDA that binds its variables.
 */
public class Sql3Cursor {
	public int cursorId;
	public String cursorName;
	public SqldaHandler sqlda;

	public Sql3Cursor(int cursorId, String cursorName, SqldaHandler sqlda) {
		this.cursorId = cursorId;
		this.cursorName = cursorName;
		this.sqlda = sqlda;
	}
}
