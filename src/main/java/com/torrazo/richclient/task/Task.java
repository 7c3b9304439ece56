/*
 * The base of the client's jobs. Subclasses do their work in execute and record the command text
 * they produced through setCommand.
 */
package com.torrazo.richclient.task;

/**
 * A job that the client carries out for a command: running it sets the
 * command text (the XML) that goes to the server for it.
 */
public abstract class Task {
	/**
	 * Null until a subclass calls setCommand, which is how hasCommand tells whether the job
	 * produced anything.
	 */
	private String command;

	/** carries out the job */
	public abstract void execute();

	/** the command text the job produced; null when it produced none */
	public String getCommand() {
		return command;
	}

	protected void setCommand(String command) {
		this.command = command;
	}

	/** true when running the job produced a command for the server */
	public boolean hasCommand() {
		return command != null;
	}
}
