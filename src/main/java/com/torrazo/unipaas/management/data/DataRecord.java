package com.torrazo.unipaas.management.data;

/**
 * A record held in a data view's cache.
 */
public interface DataRecord extends IRecord {
	/**
	 * Releases what the record holds on shared objects (the references to the values lists of its
	 * fields); called when the record leaves the cache.
	 */
	void release();
}
