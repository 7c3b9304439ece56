/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native library cannot load on the JVM.
 * This interface is the cursor type the stand-in's queries return: an android.database.Cursor.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
