/*
 * Collects the XML attribute text for one command. Each add method appends a space-led
 * name="value" pair to one shared StringBuilder, and build returns everything appended so far. A
 * command's buildParams returns that text, and Command.toXml places it after the type attribute.
 */
package com.torrazo.richclient.command;

import com.prirara.java.elemnts.Ref;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.util.enums.RefreshMode;

import java.util.Map;

/**
 * Helper class for building parameters in XML format
 */
class CommandBuilder
{
	StringBuilder		builder	= new StringBuilder();

	public String build()
	{
		return builder.toString();
	}

	public void addTaskId(String taskId)
	{
		// The task id is first resolved through MGDataManager, so the attribute holds the resolved
		// name rather than the id the caller passed.
		addAttribute("taskid", MGDataManager.getInstance().resolveName(taskId));
	}

	public void addFieldId(int fieldId)
	{
		addIntAttribute("fieldid", fieldId);
	}

	public void addDitIdx(int ditIdx)
	{
		// Integer.MIN_VALUE marks an unset index, as ExecOperCommand's constructor sets it, so no
		// ditidx attribute is written for that value.
		if (ditIdx > Integer.MIN_VALUE)
			addIntAttribute("ditidx", ditIdx);
	}

	public void addCacheFiles(Map<String, String> cacheFiles, Ref<Boolean> hasData, boolean useHttps)
	{
		if (useHttps)
			builder.append(" isAccessingServerUsingHTTPS=\"Y\"");

		if (cacheFiles == null || cacheFiles.size() <= 0)
			return;

		// Only a non-empty map gets this far. Setting hasData makes Command.toXml append ">",
		// which turns the final "   </command" into a complete closing tag.
		hasData.value = true;
		builder.append(" shouldPreProcess=\"Y\"");
		builder.append(">\n");
		for (Map.Entry<String, String> entry : cacheFiles.entrySet())
		{
			builder.append("      <");
			builder.append("cacheFileInfo ");
			builder.append("serverPath=\"" + entry.getKey() + "\" ");
			builder.append("timeStamp=\"" + entry.getValue() + "\"");
			builder.append("/>\n");
		}

		builder.append("   </command");
	}

	public void addRealRefresh(RefreshMode refresh)
	{
		// NONE leaves the attribute out; any other mode is written as its numeric value.
		if (refresh != RefreshMode.NONE)
			addIntAttribute("realRefresh", refresh.getValue());
	}

	public void addMagicEvent(int magicEvent)
	{
		addIntAttribute("magicevent", magicEvent);
	}

	public void addCloseSubformOnly(boolean closeSubformOnly)
	{
		if (closeSubformOnly)
			addAttribute("closeSubformOnly", "1");
	}

	public void addKey(int key)
	{
		addIntAttribute("key", key);
	}

	public void addAttribute(String attrName, String attrValue)
	{
		// Values are appended as given, without escaping, which is why ExecOperCommand escapes its
		// val before calling this.
		builder.append(" " + attrName + "=\"" + attrValue + "\"");
	}

	public void addIntAttribute(String attrName, int attrValue)
	{
		builder.append(" " + attrName + "=\"" + attrValue + "\"");
	}

	public void addCharAttribute(String attrName, char attrValue)
	{
		builder.append(" " + attrName + "=\"" + attrValue + "\"");
	}
}
