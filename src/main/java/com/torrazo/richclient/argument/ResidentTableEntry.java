/*
 * Caches a resident table's content under its name and task reference. setContent fills the cache
 * and discard empties it. The discarded flag tells content that was dropped apart from content
 * that was never read.
 */
package com.torrazo.richclient.argument;

/**
 * A resident table kept by the client: its name, the reference of the task that holds its data,
 * and the content last read from the server. Discarding an entry drops the content, so that it is
 * read again when next needed.
 */
public class ResidentTableEntry {
	private final String name;
	private final String taskRef;
	private String content;
	private boolean discarded;

	public ResidentTableEntry(String name, String taskRef) {
		this.name = name;
		this.taskRef = taskRef;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the reference of the task holding the table's data; never null
	 */
	public String getTaskRef() {
		return taskRef != null ? taskRef : "";
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		// Setting any content, including null, clears the discarded flag. So after
		// setContent(null) isDiscarded is false even though getContent is null.
		this.content = content;
		this.discarded = false;
	}

	/**
	 * Drops the content of the table.
	 */
	public void discard() {
		content = null;
		discarded = true;
	}

	public boolean isDiscarded() {
		return discarded;
	}
}
