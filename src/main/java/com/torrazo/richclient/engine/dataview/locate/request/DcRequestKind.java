/*
 * Passed to providers as an EnumSet, so one request can ask for both.
 */
package com.torrazo.richclient.engine.dataview.locate.request;

/**
 * What a value provider is asked for: the range conditions, the locate conditions, or both.
 */
public enum DcRequestKind {
	RANGE,
	LOCATE;
}
