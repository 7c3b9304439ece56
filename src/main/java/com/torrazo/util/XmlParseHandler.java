/*
 * Feeds SAX parse events into an XmlDocumentReader: each start tag is pushed with its attributes,
 * and each end tag is popped with the element's collected text, trimmed. Attribute values pass
 * through TextUtils.unescapeUnicode when unescape is set. One NamedValuesList is reused for every
 * element and cleared right after pushElement returns. Text is reset at every start and end tag,
 * so an element with children receives only the text that follows its last child.
 */
package com.torrazo.util;

import com.prirara.java.elemnts.NamedValuesList;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.richclient.monitor.XmlDocumentReader;

import java.util.ArrayDeque;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParseHandler extends DefaultHandler
{

	private XmlDocumentReader reader;
	NamedValuesList          attrList;
	String                   text          = "";
	boolean                  unescape      = false;
	/**
	 * Holds one entry per open element, true when startElement already popped it, so that
	 * endElement does not pop it again.
	 */
	private ArrayDeque<Boolean> closedAtStart = new ArrayDeque<Boolean>();

	public XmlParseHandler(XmlDocumentReader reader)
	{
		this.reader = reader;
		attrList = new NamedValuesList();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		boolean empty = false;
		int size = attributes.getLength();

		text = "";
		if (size > 0)
		{
			String value;
			for (int i = 0; i < attributes.getLength(); i++)
			{
				value = unescape ? TextUtils.unescapeUnicode(attributes.getValue(i)) : attributes.getValue(i);
				attrList.addValue(attributes.getQName(i), value);
			}
		}
		else
		{
			if (localName.length() == 0)
			{
				empty = true;
			}
		}

		try
		{
			reader.pushElement(localName, attrList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		attrList.clear();

		closedAtStart.push(empty);
		if (empty)
		{
			try
			{
                // no attributes and no local name: close the element with empty text
                reader.popElement(localName, "");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		try
		{
			// When the stack is empty the element is popped normally; reader exceptions are
			// discarded here, while those from startElement are printed.
			if (closedAtStart.isEmpty() || !closedAtStart.pop())
			{
				reader.popElement(localName, text.trim());
			}
		}

		catch (Exception e)
		{
		}

		text = "";

	}

	@Override
	public void endDocument()
	{
	}

	@Override
	public void startDocument()
	{
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (length > 0)
		{
			// SAX may split one text run over several calls, so each chunk is appended rather than
			// replacing the text.
			text += new String(ch, start, length);

		}

		// Collected text that is exactly one newline or one carriage return is dropped; any longer
		// whitespace is kept.
		if (text.equals("\n") || text.equals("\r"))
		{
			text = "";
		}

		// The text is trimmed once, when the element closes.
	}
}
