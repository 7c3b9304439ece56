/*
 * Fixes how position tasks built on LocateLoopTask fetch: they always read forward, never skip the
 * start, and start from locateValue or the zero position. PositionEntry pairs a record position
 * with the PositionNode that holds its record.
 */
package com.torrazo.richclient.dataview.command;

import com.torrazo.richclient.commands.Command;
import com.torrazo.richclient.local.data.locate.positions.PositionNode;
import com.torrazo.richclient.value.model.BinaryValue;

/**
 * Base of the tasks that report the state of one record position of the view: the position
 * asked for and the index of its node among the positions of the lookup module.
 */
public abstract class RecordPositionTask extends LocateLoopTask {
	/** index of the position's node among the position nodes */
	protected int positionIndex;
	/** the record position asked for */
	protected Object recordPosition;

	/**
	 * A position to refresh: the position and the node that holds its record
	 */
	public static class PositionEntry {
		private final Object position;
		private final PositionNode node;

		public PositionEntry(Object position, PositionNode node) {
			this.position = position;
			this.node = node;
		}

		public Object getPosition() {
			return position;
		}

		public PositionNode getNode() {
			return node;
		}
	}

	public RecordPositionTask(Command command) {
		super(command);
	}

	/**
	 * Subclasses can override this factory to supply their own entries.
	 */
	protected PositionEntry createPositionEntry(Object position, PositionNode node) {
		return new PositionEntry(position, node);
	}

	/**
	 * Positions are read from the edge of the data
	 */
	@Override
	protected BinaryValue getLocateValue() {
		// When no locate value is set, a fresh zero position is made on each call, unlike the
		// base's cached start position.
		return locateValue != null ? locateValue : new BinaryValue(true);
	}

	@Override
	protected FetchKind getPosition() {
		// Always on the starting record, so execute never skips it, whatever getFetchKind returns.
		return FetchKind.ON_STARTING_RECORD;
	}

	@Override
	protected boolean isSearching() {
		return false;
	}
}
