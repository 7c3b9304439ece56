/*
 * Describes one database connection and the last error on it. SqliteGateway builds it from a
 * normalized name, a resolved path and a password, and its database field holds the open handle.
 */
package com.torrazo.sql;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * A connection of the gateway to one database file: where it is, its key, the open database and
 * the last error that an operation on it met.
 */
public class DbConnection {
	public String name;
	public String path;
	public String password;
	public SQLiteDatabase database;
	public int errorCode;
	public Exception error;

	public DbConnection(String name, String path, String password) {
		this.name = name;
		this.path = path;
		this.password = password;
	}

	public boolean isOpen() {
		// False before open has set the database, and false once the handle reports it is closed.
		return database != null && database.isOpen();
	}

	public void clearError() {
		// Code 0 together with a null exception means no error.
		errorCode = 0;
		error = null;
	}
}
