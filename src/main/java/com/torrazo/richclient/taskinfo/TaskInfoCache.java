package com.torrazo.richclient.taskinfo;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.sources.SourceManager;
import com.torrazo.unipaas.management.task.TaskId;
import com.torrazo.util.GeneralUtils;
import com.torrazo.xml.XmlTokenizer;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class TaskInfoCache
{
	/**
	 * The table is static, so every instance shares the same entries, and load() on any instance
	 * clears them for all.
	 */
	private static final Hashtable<TaskId, Entry> entries = new Hashtable<TaskId, Entry>();

	public void store(TaskId key, String url, String tagList, int executionRightIdx)
	{
		// Locks the table so the put and the source read run as one step for concurrent callers.
		synchronized (entries)
		{
			Entry entry = new Entry(url, tagList, executionRightIdx);
			entries.put(key, entry);
			// Starts reading the task's source as soon as it is registered; the boolean flags are
			// passed as they stand.
			SourceManager.getInstance().readSource(url, false, false);
		}
	}

	public void loadDefinitionIds(String idsType)
	{
		// <taskDefinitionIdsUrl attr="val">DefinitionIdsUrl</taskDefinitionIdsUrl>
		// <taskDefinitionIdsUrl val="192" />
		XmlTokenizer tokenizer = ClientContext.current().getTokenizer();

		String xml = tokenizer.getXml();

		// Only a self-closing root tag is handled; with no "/>" after the current position, the
		// tokenizer is left unmoved.
		int posRootTagEnd = tokenizer.getXml().indexOf("/>", tokenizer.getPosition()); // in case it is a simple tag
		if (posRootTagEnd == -1)
			return;
		else if (posRootTagEnd >= xml.length())
			return; // reached the end of the doc
		// Skips past the idsType name so the quote split below starts at the attribute, e.g. `
		// val="192" ` gives tokens "val" and "192".
		tokenizer.advance(tokenizer.readChars(posRootTagEnd).indexOf(idsType) + idsType.length());
		List<String> list = XmlTokenizer.getTokens(tokenizer.readChars(posRootTagEnd), "\"");
		boolean val = list.get(0).equals("val");
		GeneralUtils.assertTrue(val);

		String idsUrl = list.get(1);

		// Reads the ids document by the URL taken from the val attribute.
		byte[] data = SourceManager.getInstance().readSource(idsUrl, true);

		// store the definition task ids in global tasks table
		if (idsType.equals("taskDefinitionIdsUrl"))
			ClientContext.current().getDataCache().getRepository().getTaskInfoCache().load(data);

		// Moves to the next tag after the root tag; if there is none, the position stays where the
		// advance left it.
		int curPos = xml.indexOf("<", posRootTagEnd);
		if (curPos != -1)
			tokenizer.setPosition(curPos);
	}

	public String getUrl(TaskId taskId)
	{
		// A null return means the task id is not in the cache.
		if (entries.containsKey(taskId) == false)
		{
			return null; // null return value means that TaskInfoCache does not contain
							// the specified task id
		}
		else
		{
			return entries.get(taskId).getUrl();
		}
	}

	public String getTagList(TaskId taskId)
	{
		// Assumes the id is present; an unknown id fails here on the null entry.
		return entries.get(taskId).getTagList();
	}

	public int getExecutionRightIdx(TaskId taskId)
	{
		// Precondition: the id must already be in the cache.
		GeneralUtils.assertTrue(contains(taskId));
		return entries.get(taskId).getExecutionRightIdx();
	}

	/**
	 * Replaces the whole shared table: it is cleared first, so a null array leaves it empty.
	 */
	public void load(byte[] bytes)
	{
		if (entries.size() > 0)
		{
			entries.clear();
		}

		if (bytes != null)
		{
			TaskInfoParser.TaskInfoListener listener = new TaskInfoParser.TaskInfoListener()
			{
				@Override
				public void onTaskInfo(TaskId taskId, String url, String tagList, int executionRightIdx)
				{
					// Each taskinfo element found by the parser is stored, which also starts
					// reading its source.
					store(taskId, url, tagList, executionRightIdx);
				}
			};
			TaskInfoParser parser = new TaskInfoParser(listener);
			parser.parse(bytes);
		}
	}

	public boolean contains(TaskId taskId)
	{
		boolean contains = entries.containsKey(taskId);

		return contains;
	}

	/**
	 * Searches the table for the program root task of the given program
	 */
	public TaskId findKey(int programId)
	{
		Iterator<TaskId> it = entries.keySet().iterator();

		TaskId key = null;
		while (it.hasNext())
		{
			key = it.next();
			if (key.getCtlIndex() == programId && key.isProgramRoot())
			{
				return key;
			}
		}
		return null;
	}

	/**
	 * checks if execution is permitted
	 * 
	 * @return true if execution is permitted
	 */
	public boolean checkExecutionRight(TaskId taskId)
	{
		if (taskId.isProgram())
		{
			int executionRightIdx = getExecutionRightIdx(taskId);
			// A right index of zero or less means none is set on this task, so the program root's
			// index is used.
			if (executionRightIdx <= 0)
			{
				// try to get the right from the program root (for inner tasks)
				TaskId programRootTaskId = findKey(taskId.getCtlIndex());
				// Without a program root in the cache there is no right to inherit.
				executionRightIdx = programRootTaskId != null ? getExecutionRightIdx(programRootTaskId) : 0;
			}

			if (executionRightIdx > 0)
			{
				return ClientContext.current().getExecutionRights().checkRight(taskId.getCtlIndex(), executionRightIdx);
			}
		}
		// Non-program tasks, and programs with no positive right index on the task or its root,
		// are always allowed.
		return true;
	}

	private class Entry
	{
		private String tagList;
		private String url;
		private int executionRightIdx;

		public String getTagList()
		{
			return tagList;
		}

		public void setTagList(String itemName)
		{
			this.tagList = itemName;
		}

		public String getUrl()
		{
			return url;
		}

		public void setUrl(String provName)
		{
			this.url = provName;
		}

		public int getExecutionRightIdx()
		{
			return executionRightIdx;
		}

		public void setExecutionRightIdx(int executionRightIdx)
		{
			this.executionRightIdx = executionRightIdx;
		}

		public Entry(String url, String tagList, int executionRightIdx)
		{
			setUrl(url);
			setTagList(tagList);
			setExecutionRightIdx(executionRightIdx);
		}
	}

}
