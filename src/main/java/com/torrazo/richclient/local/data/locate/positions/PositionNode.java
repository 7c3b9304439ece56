/*
 * Holds a row id and a position buffer that never change, plus a state that starts as EXISTING and
 * changes through markNew, markRemoved or setState.
 */
package com.torrazo.richclient.local.data.locate.positions;

import com.torrazo.richclient.value.model.BinaryValue;

/**
 * One record position of a view on the local data: the key that finds the row again (its row id
 * and the position buffer) and whether the record was added or removed since the view was read.
 */
public class PositionNode {

	public enum State {
		EXISTING, NEW, REMOVED
	}

	private final long rowId;
	private final BinaryValue position;
	/**
	 * Only setState moves a node back from NEW or REMOVED; isNew and isRemoved just read this
	 * field.
	 */
	private State state = State.EXISTING;

	public PositionNode(long rowId, BinaryValue position) {
		this.rowId = rowId;
		this.position = position;
	}

	public long getRowId() {
		return rowId;
	}

	public BinaryValue getPosition() {
		return position;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public boolean isNew() {
		return state == State.NEW;
	}

	public boolean isRemoved() {
		return state == State.REMOVED;
	}

	public void markNew() {
		state = State.NEW;
	}

	public void markRemoved() {
		state = State.REMOVED;
	}
}
