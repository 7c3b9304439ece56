/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): the cursor of a query, handing on to
 * the android.database.sqlite cursor underneath.
 */
package net.sqlcipher.database;

import android.database.CursorWrapper;

class CipherCursor extends CursorWrapper implements net.sqlcipher.Cursor {
	CipherCursor(android.database.Cursor cursor) {
		super(cursor);
	}
}
