/*
 * The per-cursor state that SqliteGateway keeps in cursorStates2, keyed by range context.
 * emptyPositions fills dbPosFieldIndexes from the segments of dbPosIndex. A segment whose column
 * is among the output fields gets that field's index. The rest get indexes counting on past the
 * output fields: with 5 output fields, two such segments get 5 and 6.
 */
package com.torrazo.sql;

import com.torrazo.richclient.datasource.Index;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of a cursor of the gateway: where its values are bound, its position (the key and
 * buffer that find its current row again) and, for a join, the part each field belongs to.
 */
public class CursorState {
	/** the bind position of each field of the cursor */
	public List<Integer> bindPositions = new ArrayList<Integer>();
	/** the index of the row id among the fields */
	public int tidIndex = -1;
	/** the key of the position */
	public Index dbPosIndex;
	/** the field of each segment of the position key */
	public List<Integer> dbPosFieldIndexes;
	/** the position buffer of the current row */
	public byte[] dbPosBuffer;
	/** the SQLDA that reads the position */
	public SqldaHandler dbPosSqlda;
	/** a join cursor that runs as two parts */
	public boolean isSplitJoin;
	/** the part (0 or 1) each field of a join belongs to */
	public List<Integer> joinParts = new ArrayList<Integer>();

	public CursorState() {
	}
}
