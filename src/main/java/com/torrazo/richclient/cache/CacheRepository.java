/*
 * Defines a cache of files stored under cache paths, each with an optional key. The key lets a
 * caller check that the stored version matches, before trusting the content.
 */
package com.torrazo.richclient.cache;

/**
 * Files kept in the client's cache folder, each under its cache path and, for entries, with the
 * key (the version stamp) it was stored with.
 */
public interface CacheRepository {

	/** True when the file is cached with the given key. */
	boolean hasEntry(String path, String key);

	/**
	 * True when a file is at the path's cache location, whatever key it was stored with.
	 */
	boolean fileExists(String path);

	/** The cached bytes, null when the file is not cached. */
	byte[] readBytes(String path);

	/** The cached bytes if they were stored with the given key, null otherwise. */
	byte[] readEntry(String path, String key);

	/** Stores the bytes under the path with the key (none when null). */
	void writeEntry(String path, byte[] content, String key);
}
