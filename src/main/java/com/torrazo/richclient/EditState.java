/*
 * Buffers commands while a control is edited and hands them to a CommandsTable in one flush. The
 * editing flag is only stored and gates neither addCommand nor flushTo, so callers decide when to
 * flush.
 */
package com.torrazo.richclient;

import com.torrazo.richclient.command.Command;

import java.util.ArrayList;

/**
 * The edit state of a window: the commands raised while a control is being
 * edited, kept until the edit ends and then moved to the commands table.
 */
public class EditState {
	private final ArrayList<Command> pending = new ArrayList<Command>();
	private boolean editing;

	public synchronized void addCommand(Command command) {
		if (command != null)
			pending.add(command);
	}

	public synchronized boolean hasCommands() {
		return !pending.isEmpty();
	}

	public synchronized boolean isEditing() {
		return editing;
	}

	public synchronized void setEditing(boolean editing) {
		this.editing = editing;
	}

	/** moves the kept commands to the given table */
	public synchronized void flushTo(CommandsTable table) {
		for (Command command : pending)
			table.addCommand(command);
		// Clearing after copying makes a repeated flush add nothing, so no command is handed over
		// twice.
		pending.clear();
	}
}
