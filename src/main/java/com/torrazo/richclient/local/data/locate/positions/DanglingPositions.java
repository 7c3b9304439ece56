/*
 * Holds an ordered list of PositionNode objects without repeats and lets callers find them by row
 * id.
 */
package com.torrazo.richclient.local.data.locate.positions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Positions that a view still refers to but that are no longer part of its record set (removed
 * or moved out of the range); they are kept until the view is applied again.
 */
public class DanglingPositions implements Iterable<PositionNode> {

	private final List<PositionNode> nodes = new ArrayList<PositionNode>();

	public void add(PositionNode node) {
		// PositionNode does not override equals, so repeats are judged by identity, and two nodes
		// for the same row id can both be stored.
		if (!nodes.contains(node))
			nodes.add(node);
	}

	public boolean remove(PositionNode node) {
		return nodes.remove(node);
	}

	public PositionNode find(long rowId) {
		// A linear search that returns the first node added with that row id.
		for (PositionNode node : nodes)
			if (node.getRowId() == rowId)
				return node;
		return null;
	}

	public boolean contains(long rowId) {
		return find(rowId) != null;
	}

	public int size() {
		return nodes.size();
	}

	public boolean isEmpty() {
		return nodes.isEmpty();
	}

	public void clear() {
		nodes.clear();
	}

	@Override
	public Iterator<PositionNode> iterator() {
		return nodes.iterator();
	}
}
