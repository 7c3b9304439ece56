/*
 * Turns task-info XML into listener callbacks, one for each taskinfo element. Every other element
 * goes to a TaskDefinitionParser, which reports task ids back through setKey. Each taskinfo
 * element is then reported with whichever id was set last, so a task's definition elements must be
 * handled before its taskinfo element.
 */
package com.torrazo.richclient.taskinfo;

import com.prirara.java.elemnts.NamedValues;
import com.prirara.java.elemnts.NamedValuesList;
import com.torrazo.richclient.monitor.XmlDocumentReader;
import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.management.task.TaskDefinitionParser;
import com.torrazo.unipaas.management.task.TaskId;
import com.torrazo.util.XmlHandler;
import com.torrazo.xml.XmlTokenizer;

public class TaskInfoParser implements XmlHandler
{
	public interface TaskInfoListener
	{
		void onTaskInfo(TaskId taskId, String taskUrl, String defaultTagList, int executionRightIdx);
	}

	private final TaskInfoListener listener;
	/**
	 * Most recent task id reported by the definition parser; null until one is reported.
	 */
	TaskId key;
	TaskDefinitionParser reader;

	public TaskInfoParser(TaskInfoListener listener)
	{
		this.listener = listener;

		TaskDefinitionParser.TaskIdListener taskIdlistener = new TaskDefinitionParser.TaskIdListener()
		{
			@Override
			public void onTaskId(TaskId taskId)
			{
				setKey(taskId);
			}
		};
		reader = new TaskDefinitionParser(taskIdlistener);
	}

	void setKey(TaskId key)
	{
		this.key = key;
	}

	public void parse(byte[] bytes)
	{
		XmlDocumentReader docReader = new XmlDocumentReader(this);
		docReader.parse(bytes);
	}

	@Override
	public void handleElement(String name, String path, NamedValuesList attrs)
	{
		if (name.equals("taskinfo"))
		{
			// These defaults are kept when an attribute is absent: empty strings and a right index
			// of 0.
			String defaultTagList = "";
			String taskUrl = "";
			int executionRightIdx = 0;
			// Attributes are read in document order. Unknown names are logged and skipped, so later
			// attributes are still read.
			for (NamedValues attr : attrs)
			{
				String attrName = attr.getName();
				if (attrName.equals("defaultTagList"))
					defaultTagList = XmlTokenizer.unescape(attrs.getJoinedValues(attrName));
				else if (attrName.equals("taskURL"))
					taskUrl = XmlTokenizer.unescape(attrs.getJoinedValues(attrName));
				else if (attrName.equals("executionRightIdx"))
					executionRightIdx = XmlTokenizer.parseIntValue(attrs.getJoinedValues(attrName));
				else
				{
					Log.i("There is no such tag in TaskInfoTable class. Insert case to TaskInfoTable.endElement() for: " + attrName);
					continue;
				}
			}
			listener.onTaskInfo(key, taskUrl, defaultTagList, executionRightIdx);
		}
		else
		{
			// Task definition elements go here, and their task ids reach setKey through the
			// listener set up in the constructor.
			reader.handleElement(name, path, attrs);
		}
	}
}
