/*
 * A single close() for a list passed between records to release what it holds.
 */
package com.torrazo.unipaas.management.data;

/**
 * A list handed from one record to others; closing it releases what the list itself still holds.
 */
public interface RecordList {
	void close();
}
