package com.torrazo.richclient.cache2;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.TableDefinition;
import com.torrazo.unipaas.management.data.FieldDef;
import com.torrazo.util.Logger;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;

/**
 * Holds one key element read from XML: its id and the ordered fields it links to, resolved through
 * the owning table definition.
 */
public class Key {

	private int keyId;
	private TableDefinition parent;
	private ArrayList<FieldDef> links;

	public Key(TableDefinition parent) {
		super();
		this.parent = parent;
		this.links = new ArrayList<FieldDef>();
	}
	
	/**
	 * Reads the key element's attributes, then its child tags until "/key", a null tag or an
	 * unknown tag ends the loop.
	 */
	public void parse() {
		XmlTokenizer tok = ClientContext.getInstance().getParser();
		parseKey(tok);
		boolean tryRead = true;
		while(tryRead){
			String tagName = tok.getTagName();
			tryRead = parseTag(tok, tagName);
		}
	}

	/**
	 * fill attributes of current key element
	 */
	private void parseKey(XmlTokenizer tok) {	
		// Only the first ">" after the current position is used, so an attribute value containing
		// ">" would cut the element short.
		int index = tok.getXml().indexOf(">", tok.getPosition()); // find end of current element
		// make sure end of element is found before end of string
		if ((index != -1) && (index < tok.getXml().length())) {
			String elementStr = tok.readChars(index); // get the element
			// advance after the element name
			tok.advance(elementStr.indexOf("key") + "key".length());
			// read all element's attributes and their values
			ArrayList<String> tokens = XmlTokenizer.getTokens(tok.readChars(index), "\"");
			// Tokens come in name/value pairs split on quotes, so an odd count would make the
			// value lookup go past the end.
			for (int i = 0; i < tokens.size(); i += 2) {
				String attrName = tokens.get(i);
				String attrValue = tokens.get(i + 1);

				if (attrName.equals("id"))
					keyId = XmlTokenizer.parseIntValue(attrValue);
				else if(attrName.equals("type")){
					Logger.getInstance().logWarning("in Key.fillAttributes() obsolete attribute (TODO: remove from server)" + attrName);
				
				} else {
					Logger.getInstance().logError(String.format("Unrecognized attribute: '%1$s'", attrName));
				}
			}
			// Moves just past ">" so the next tag read starts after this element.
			tok.setPosition(index+1);
		} else {
			Logger.getInstance().logError("in Key.fillAttributes() out of string bounds");
		}
	}
	/**
	 * Process columns attributes and insert a column to the links array.
	 * @param tokens
	 */
	private void parseColumns(ArrayList<String> tokens) {
		// Each column adds one field, in document order, so the order of links follows the order
		// of column elements.
		for (int i = 0; i < tokens.size(); i+=2) {
			String attrName = tokens.get(i);
			String attrValue = tokens.get(i + 1);
			if (attrName.equals("id")) {
				int dcId = XmlTokenizer.parseIntValue(attrValue);
				// The id is looked up in the parent's fields; the result is added as is, even if
				// no field matches.
				links.add(parent.getFields().getField(dcId));
			// size and dir are accepted but ignored
			} else if (!attrName.equals("size") && !attrName.equals("dir")) {
				Logger.getInstance().logError(String.format("Unrecognized attribute: '%1$s'", attrName));
			}
		}
	}
	
	private boolean parseTag(XmlTokenizer tok, String tag) {
		boolean res = true;
		if (tag == null) {
			res = false;
		} else if (tag.equals("column")) {
			int index = tok.getXml().indexOf("/>", tok.getPosition());
			// make sure index element is found before end of string
			if ((index != -1) && (index < tok.getXml().length())) {
				String indexStr = tok.readChars(index); // get column element
				// advance after the column tag name
				tok.advance(indexStr.indexOf("column") + "column".length());
				
				final String attrDelimiter = "\"";
				ArrayList<String> tokens = XmlTokenizer.getTokens(tok.readChars(index), attrDelimiter);
				parseColumns(tokens); // parse the tags and its values
				// Positions after "/>" so the next getTagName sees the following sibling.
				tok.setPosition(index + "/>".length()); // skip "/>"
			} else {
				Logger.getInstance().logError("in Key.initInnerObjects() out of string bounds");
			}
		} else if (tag.equals("/key")) {
			tok.skipTag(); // skip the closing tag
			res = false;
		} else {
			// Any unexpected tag stops parsing of this key rather than being skipped.
			Logger.getInstance().logError("There is no such tag in LinksTable.initInnerObjects(): " + tag);
			res = false;
		}
		return res;
	}
	protected ArrayList<FieldDef> getLinks() {
		return links;
	}

	public int getId() {
		return keyId;
	}

}
