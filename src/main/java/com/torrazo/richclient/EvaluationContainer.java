/*
 * Forwards evaluate commands to a shared CommandsTable and keeps, in arrival order, the
 * expressions waiting for their results. getReceiver gives the oldest waiter, and removeReceiver
 * drops one once it is served.
 */
package com.torrazo.richclient;

import com.torrazo.richclient.command.Command;
import com.torrazo.richclient.expression.Expression;

import java.util.ArrayList;

/**
 * Holds the evaluate commands of a task's server-computed expressions while
 * they are sent, with the expression that receives each result.
 */
public class EvaluationContainer {
	private final CommandsTable commands;
	private final ArrayList<Expression> receivers = new ArrayList<Expression>();

	public EvaluationContainer(CommandsTable commands) {
		this.commands = commands;
	}

	public synchronized void addCommand(Command command, Expression receiver) {
		commands.addCommand(command);
		// A null receiver still sends the command but adds no waiter, so the receiver list can be
		// shorter than the number of commands sent.
		if (receiver != null)
			receivers.add(receiver);
	}

	public synchronized void removeReceiver(Expression receiver) {
		receivers.remove(receiver);
	}

	/** the expression that waits for the oldest result, or null */
	public synchronized Expression getReceiver() {
		return receivers.isEmpty() ? null : receivers.get(0);
	}

	public CommandsTable getCommands() {
		return commands;
	}
}
