/*
 * Opens database files of the local data through SQLCipher's SQLiteOpenHelper. Its create and
 * upgrade hooks are empty, so the version number changes nothing in the file.
 */
package com.torrazo.sql;

import android.content.Context;

import com.torrazo.core.CoreApplication;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens a database file of the local data. The tables are made from the data source
 * definitions when they are first opened, so creating and upgrading the file adds nothing.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		// A null context falls back to the application instance, since the helper always needs a
		// context.
		super(context != null ? context : CoreApplication.getInstance(), name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
