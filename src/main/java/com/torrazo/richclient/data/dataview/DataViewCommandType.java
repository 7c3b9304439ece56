/*
 * Command types whose code is the ordinal, so reordering the constants changes every code: INIT is
 * 0 and SQL_EXECUTE is 19. fromCode returns null outside that range, e.g. for 20.
 */
package com.torrazo.richclient.data.dataview;

/**
 * Types of the data view control commands; DataViewCommandFactory maps each to its task.
 */
public enum DataViewCommandType {
	INIT,
	INIT_DATA_CONTROL_VIEWS,
	CLEAR,
	PREPARE,
	FIRST_CHUNK,
	RECOMPUTE_UNIT,
	EXECUTE_LOCAL_UPDATES,
	OPEN_TRANSACTION,
	CLOSE_TRANSACTION,
	ADD_USER_RANGE,
	RESET_USER_RANGE,
	DB_DISCONNECT,
	ADD_USER_LOCATE,
	ADD_USER_SORT,
	RESET_USER_LOCATE,
	RESET_USER_SORT,
	DB_DELETE,
	DATAVIEW_TO_DATASOURCE,
	FETCH_ALL,
	SQL_EXECUTE;

	public int getCode() {
		return ordinal();
	}

	public static DataViewCommandType fromCode(int code) {
		DataViewCommandType[] all = values();
		return code >= 0 && code < all.length ? all[code] : null;
	}
}
