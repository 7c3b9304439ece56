/*
 * Links a field and its owner task to the other tasks that display the field. Clients are
 * registered with addTask; notifyRecord remembers the record and flags each eligible client's
 * GridForm for refresh, without refreshing any form itself. isReady requires the task and the
 * field to be set and the mode to be CLIENT.
 */
package com.torrazo.richclient.argument;

import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.cache2.Record;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.runtime.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes the client tasks of a field: the tasks that show the field's value besides the task
 * that owns it. When the field's record changes, the client tasks are told to refresh their
 * forms.
 */
public class ClientDescriptor {

	/**
	 * Where the field's clients are served: not yet, by the client itself, or by the server.
	 */
	public enum Mode {
		NONE, CLIENT, SERVER
	}

	private Task task;
	private Field field;
	private Mode mode = Mode.NONE;
	private final List<Task> clients = new ArrayList<Task>();
	private Record lastRecord;

	public ClientDescriptor() {
	}

	/**
	 * @return the task that owns the field
	 */
	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		// A null mode resets to NONE, so the mode is never null.
		this.mode = (mode != null ? mode : Mode.NONE);
	}

	/**
	 * Adds a client task; a task that is already a client is not added twice.
	 */
	public void addTask(Task client) {
		// The contains check keeps each client in the list only once.
		if (client != null && !clients.contains(client))
			clients.add(client);
	}

	public void removeTask(Task client) {
		clients.remove(client);
	}

	public List<Task> getTasks() {
		// This is the live list, so changes made through it affect later notifications.
		return clients;
	}

	/**
	 * @return true once the owner task and the field are set and the clients are served by the
	 *         client itself
	 */
	public boolean isReady() {
		return task != null && field != null && mode == Mode.CLIENT;
	}

	/**
	 * Tells the client tasks that the field's record changed: each started client task with a form
	 * other than the owner refreshes its form.
	 *
	 * @param record - the record whose value changed
	 */
	public void notifyRecord(Record record) {
		lastRecord = record;
		// Iterates over a copy, so a change to the client list during the loop does not disturb
		// it.
		for (Task client : new ArrayList<Task>(clients)) {
			// The owner is skipped even if it was added as a client, as are tasks that are not
			// started or have no form; every remaining client's form is cast to GridForm.
			if (client == task || !client.isStarted() || client.getForm() == null)
				continue;
			((GridForm) client.getForm()).setRefreshRequired(true);
		}
	}

	/**
	 * @return the record last passed to notifyRecord, or null
	 */
	public Record getLastRecord() {
		return lastRecord;
	}
}
