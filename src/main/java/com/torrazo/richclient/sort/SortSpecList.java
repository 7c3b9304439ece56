package com.torrazo.richclient.sort;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.util.Logger;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the sort entries in the order their tags are read.
 */
public class SortSpecList {
	private final List<SortEntry> sortEntries;

	public SortSpecList() {
		sortEntries = new ArrayList<SortEntry>();
	}

	/**
	 * Reads tags from the shared client parser until parseTag reports the end of the list.
	 */
	public void parse(Task parentTask) {
		XmlTokenizer xmlParser = ClientContext.getInstance().getParser();

		boolean moreTags = true;
		while (moreTags) {
			String tagName = xmlParser.getTagName();
			moreTags = parseTag(xmlParser, tagName, parentTask);
		}
	}

	/**
	 * parses an XML tag
	 * 
	 * @param xmlParser
	 *            - XML parser
	 * @param tagName
	 *            - the tag name
	 * @param parentTask
	 *            - parent task
	 * @return false when there are no more tags to parse
	 */
	public final boolean parseTag(XmlTokenizer xmlParser, String tagName, Task parentTask) {
		boolean moreTags = true;
		// A null tag name means the input has run out, which also ends the loop in parse.
		if (tagName == null)
			moreTags = false;
		else if (tagName.equals("sorts")) {
			// This skips only the opening tag, so the parser lands on the first child tag.
			int tagEndIndex = xmlParser.getXml().indexOf(">", xmlParser.getPosition());
			xmlParser.setPosition(tagEndIndex + 1);
		} else if (tagName.equals("sort")) {
			SortEntry sortEntry = new SortEntry();
			// The entry is added before its attributes are read, so a sort tag with no "/>" still
			// adds one entry with default values.
			sortEntries.add(sortEntry);

			int tagEndIndex = xmlParser.getXml().indexOf("/>", xmlParser.getPosition());
			if (tagEndIndex != -1 && tagEndIndex < xmlParser.getXml().length()) {
				String sortDefStr = xmlParser.readChars(tagEndIndex);
				int startIndex = sortDefStr.indexOf("sort");
				// This moves past the tag name so that only the attribute text is tokenized.
				xmlParser.advance(startIndex + "sort".length());
				sortDefStr = xmlParser.readChars(tagEndIndex);
				ArrayList<String> tokens = XmlTokenizer.getTokens(sortDefStr, "\"");
				applyAttributes(tokens, sortEntry);
				// Moving past "/>" puts the parser on the next sibling tag.
				xmlParser.setPosition(tagEndIndex + "/>".length());
			}
		} else if (tagName.equals("/sorts")) {
			// The closing tag ends parsing; any other unknown tag keeps moveTags true without
			// moving the parser.
			xmlParser.skipTag();
			moreTags = false;
		}

		return moreTags;
	}

	private void applyAttributes(ArrayList<String> attrList, SortEntry sortEntry) {
		// Tokens come as name/value pairs, so an odd count throws on the last value.
		for (int tokenIndex = 0; tokenIndex < attrList.size(); tokenIndex += 2) {
			String attrName = attrList.get(tokenIndex);
			String attrValue = attrList.get(tokenIndex + 1);
			if (attrName.equals("id")) {
				// get column id
				sortEntry.setId(XmlTokenizer.parseIntValue(attrValue));
			} else if (attrName.equals("dir")) {
				// Any value other than "A" sets descending order.
				sortEntry.setAscending(attrValue.equals("A") ? true : false);
			} else {
				Logger.getInstance().writeError(String.format("Unrecognized attribute: '%1$s'", attrName));
			}
		}
	}

	/**
	 * @param index
	 *            index of the sort entry
	 * @return the sort entry at the given index, or null if out of range
	 */
	public final SortEntry getEntry(int index) {
		SortEntry res = index < 0 || sortEntries == null || index >= sortEntries.size() ? null : sortEntries.get(index);
		return res;
	}

	/**
	 * @return number of sort entries
	 */
	public final int getCount() {
		return sortEntries == null ? 0 : sortEntries.size();
	}

	public void add(SortEntry entry) {
		sortEntries.add(entry);
	}

}
