/*
 * Queues commands for the next request in two synchronized lists, the ordinary ones and the
 * transaction ones. add, addCommand and enqueue all feed only the ordinary list, while the
 * transaction list is filled through the list that getTransCommands returns.
 */
package com.torrazo.richclient;

import com.torrazo.richclient.command.Command;

import java.util.ArrayList;

/**
 * The commands that wait to be sent to the server with the next request,
 * with the transaction commands apart: they are sent before the others.
 */
public class CommandsTable {
	private final ArrayList<Command> commands = new ArrayList<Command>();
	private final ArrayList<Command> transCommands = new ArrayList<Command>();

	public synchronized void add(Command command) {
		if (command != null)
			commands.add(command);
	}

	public synchronized void addCommand(Command command) {
		add(command);
	}

	public synchronized void enqueue(Command command) {
		add(command);
	}

	public synchronized Command getCommand(int idx) {
		// Any out-of-range index, negative or too large, gives null instead of throwing; only the
		// ordinary list is indexed.
		return idx >= 0 && idx < commands.size() ? commands.get(idx) : null;
	}

	public synchronized boolean remove(Command command) {
		// The ordinary list is tried first, and the || stops as soon as one is found, so at most
		// one occurrence is removed from one list.
		return commands.remove(command) || transCommands.remove(command);
	}

	public synchronized int getSize() {
		return commands.size() + transCommands.size();
	}

	public synchronized boolean isEmpty() {
		return getSize() == 0;
	}

	/**
	 * Returns the live list, not a copy, so callers that add to it do so outside this object's
	 * lock.
	 */
	public synchronized ArrayList<Command> getTransCommands() {
		return transCommands;
	}

	public synchronized void clear() {
		commands.clear();
		transCommands.clear();
	}

	/**
	 * appends the XML of the waiting commands (transaction commands first) and
	 * empties the table: each command is sent once
	 */
	public synchronized void appendXml(StringBuilder xml) {
		for (Command command : transCommands)
			xml.append(command.toXml());
		for (Command command : commands)
			xml.append(command.toXml());
		clear();
	}
}
