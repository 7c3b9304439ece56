/*
 * Client view of a task's record tree. The path, value and key strings that an expand request
 * sends are read through RecordTree, and the ids of nodes whose children were asked for stay in a
 * set until the children arrive.
 */
package com.torrazo.richclient.control;

import com.torrazo.unipaas.management.task.AbstractTask;

import java.util.HashSet;
import java.util.Set;

/**
 * The tree of a task's records as the client shows it: what an expand
 * request tells the server about a node (its path, values and flags), and
 * the nodes that wait for the children the server sends.
 */
public class Tree extends RecordTree {
	/**
	 * Every access locks the set itself, so nodes can be marked and cleared from different
	 * threads. Adding an id twice or clearing an absent one changes nothing.
	 */
	private final Set<Integer> waitingNodes = new HashSet<Integer>();

	public Tree(AbstractTask scope) {
		super(scope);
	}

	/** the record ids from the root down to the node */
	public String getPath(int nodeId) {
		return getNodePath(nodeId);
	}

	/** the record texts of the node's path */
	public String getValue(int nodeId) {
		return getNodeValues(nodeId);
	}

	/** the expanded and selected flags of the node's path */
	public String getKey(int nodeId) {
		return getNodeFlags(nodeId);
	}

	/** the node waits until the server sends its children */
	public void setWaitingForChildren(int nodeId) {
		synchronized (waitingNodes) {
			waitingNodes.add(nodeId);
		}
	}

	public boolean isWaitingForChildren(int nodeId) {
		synchronized (waitingNodes) {
			return waitingNodes.contains(nodeId);
		}
	}

	/** the children of the node arrived */
	public void childrenArrived(int nodeId) {
		synchronized (waitingNodes) {
			waitingNodes.remove(nodeId);
		}
	}
}
