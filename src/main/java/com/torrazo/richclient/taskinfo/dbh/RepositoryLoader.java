/*
 * The base of the readers of a table definition's linked document. Its two methods hand each call
 * on to one another, so a subclass that overrides either one serves calls to both.
 */
package com.torrazo.richclient.taskinfo.dbh;

/**
 * Reads the document a table definition points to (its dbhDataURL). A loader overrides one of the
 * two methods: loadBytes when it reads by URL from the server, loadFile when it reads a cached
 * file; each hands on to the other.
 */
public abstract class RepositoryLoader {

	public byte[] loadBytes(String url) {
		return loadFile(url);
	}

	public byte[] loadFile(String fileName) {
		return loadBytes(fileName);
	}
}
