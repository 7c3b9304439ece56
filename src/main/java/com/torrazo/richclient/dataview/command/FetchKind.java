/*
 * Two start kinds for a fetch; only AFTER_STARTING_RECORD makes execute skip a record.
 */
package com.torrazo.richclient.dataview.command;

/**
 * Where a fetch starts relative to its starting record: on it (the starting record is read
 * first) or after it (the starting record is skipped).
 */
public enum FetchKind {
	ON_STARTING_RECORD,
	AFTER_STARTING_RECORD;
}
