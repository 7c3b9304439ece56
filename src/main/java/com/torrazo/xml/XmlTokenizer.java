package com.torrazo.xml;

import com.prirara.java.elemnts.TextUtils;
import com.torrazo.ObjectStack;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * XML Tokenizer class
 * 
 * This class can walk a XML string and return specific tags and/or property
 * values.
 */
public class XmlTokenizer {

	// the characters of the xml string, cached for char based access
	private char[] stack;
	// / the original XML source
	private String xml = "";
	// / when parsing the XML string, this is the next char that will be
	// / returned
	private int pos = 0;
	// / to implement the use of state stack
	private final ObjectStack stack2 = new ObjectStack();

	public XmlTokenizer(String xml) {
		setXml(xml);
		setPosition(0);
	}

	public XmlTokenizer() {
		this("");
	}

	/**
	 * split a string-list separated by the given delimiter and returns the
	 * tokens in the list
	 * 
	 * @param values    list to be converted to tokens
	 * @param separator the delimiter characters between tokens in the values
	 *                  string
	 * @param isStrict  when true, the string is treated as name=value pairs:
	 *                  names are trimmed and stripped of a trailing '=', empty
	 *                  values are kept as "" and an unpaired last token is
	 *                  dropped
	 */
	@SuppressWarnings("unused")
	protected static ArrayList<String> getTokens(String values,
			String separator, boolean isStrict) {
		try {
			ArrayList<String> tokens = new ArrayList<String>();
			if (isStrict) {
				values = values.trim();
			}
			String[] tok;
			// several delimiter characters are used as a character class; the trailing empty
			// tokens are kept, so a last value written as "" keeps its slot
			if (separator.length() == 1)
				tok = values.split(separator, -1);
			else
				tok = values.split("[" + separator + "]", -1);
			// In strict mode an odd token count means the last name has no value, so the loop
			// stops one token early and drops it.
			for (int i = 0; (i < tok.length)  &&  
				!(isStrict && (i == tok.length-1) && (tok.length%2 == 1)); i++) {
				String token = tok[i];
				if (isStrict) {
					if (i % 2 == 0) {
						// every even-numbered token is a property name
						token = token.trim();
						if (token.endsWith("=")) {
							// use "property" instead of "property="
							token = token.substring(0, token.length()-1);	
						}
						
					}
				}

				if (token == null)
					throw new Exception(
							"in ClientManager.Instance.XMLParser.getTokens() null token value");
				tokens.add(token);
			}

			return tokens;
		} catch (Throwable thrown) {
			// Any checked exception raised in the body leaves this method unwrapped, even though
			// none is declared.
			throw rethrow(thrown);
		}
	}

	public static ArrayList<String> getTokens(String values, String separator) {
		return getTokens(values, separator, true);
	}

	public static String unescape(String str) {
		char c;
		StringBuilder dest = new StringBuilder();

		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) != '\\') {
				dest.append(str.charAt(i));
			} else {
				// A trailing lone backslash moves the index past the end, so charAt below throws
				// StringIndexOutOfBoundsException.
				i++;
				c = str.charAt(i);
				if (c == 'q') {
					dest.append('\"');
				} else if (c == 'o') {
					dest.append('\'');
				} else if (c == 'l') {
					dest.append('<');
				} else if (c == 'g') {
					dest.append('>');
				} else if (c == 'e') {
					dest.append('=');
				} else if (c == 'r') {
					dest.append('\r');
				} else if (c == 'n') {
					dest.append('\n');
				} else {
					// Unknown escapes keep only the escaped character, so "\\\\" from escape()
					// comes back as a single backslash.
					dest.append(str.charAt(i));
				}
			}
		}
		return dest.toString();
	}

	public static String escapeAmpersand(String str) {
		return str.replace("&", "&amp;");
	}

	public static String escape(String str) {
		char c;
		StringBuilder dest = new StringBuilder(str.length() * 2);

		for (int i = 0; i < str.length(); i++) {
			c = str.charAt(i);
			if (c == '\\') {
				dest.append("\\\\");
			} else if (c == '\"') {
				dest.append("\\q");
			} else if (c == '\'') {
				dest.append("\\o");
			} else if (c == '<') {
				dest.append("\\l");
			} else if (c == '>') {
				dest.append("\\g");
			} else if (c == '=') {
				dest.append("\\e");
			} else if (c == '\r') {
				// Line breaks are not escaped, so unescape() keeps them as they are; the \r and \n
				// escapes it also accepts are never produced here.
				dest.append("\r"); // \r is written as is
			} else if (c == '\n') {
				dest.append("\n"); // \n is written as is
			} else {
				dest.append(str.charAt(i));
			}
		}
		return dest.toString();
	}

	// get the tag name (without the <)
	public final String getTagName() {
		// too close to end
		if ((xml.length() - 1 - pos) <= 0)
			return null;

		// search for the end of this tag
		int end = xml.indexOf('>', pos);
		if (end == -1)
			return null;

		// get the beginning of the tag name
		int start = pos;
		// Start is pre-incremented, so the character at pos, usually '<', is never taken as the
		// first letter of the name.
		while (++start < end) {
			// make sure it is a start of a tag (letter or closing tag charater)
			char ch = stack[start];
			if (!Character.isLetter(ch) && ch != '/')
				continue;

			// get the end of the tag name
			int nameEnd;
			// The name ends at the first space or at '>', so "<a/>" gives "a/" and "</a>" gives
			// "/a".
			for (nameEnd = start; stack[nameEnd] != ' ' && nameEnd < end; nameEnd++)
				;

			return xml.substring(start, nameEnd);
		}

		// did we get the the end before finding a character? return null
		return null;
	}

	// read the string from the current position up to the given end index
	public final String readChars(int length) {
		// The argument is an end index, not a length: pos + length - pos equals length. With pos
		// 10 and 25 this reads characters 10 to 24.
		String str = xml.substring(pos, pos + length - pos);
		return str;
	}

	// skip to the position following the end of the current tag
	public final void skipTag() {
		// With no '>' left, indexOf gives -1 and pos becomes 0, back at the start of the text.
		pos = xml.indexOf(">", pos) + 1;
	}

	// parse a string and get an integer value
	public static int parseIntValue(String str) {
		return Integer.parseInt(str.trim());
	}

	// parse a string and get a logical value
	public static boolean parseBoolValue(String str) {
		// Only the first character counts; an empty string throws StringIndexOutOfBoundsException.
		return (str.charAt(0) == '1');
	}

	// get the position of the next character that will be parsed
	public final int getPosition() {
		return pos;
	}

	// get the xml text that is being parsed
	public final String getXml() {
		return xml;
	}

	public final void advance(int position) {
		pos += position;
	}

	public final void setPosition(int position) {
		this.pos = position;
	}

	/**
	 * A null text also resets the position; a non-null one leaves the position for the caller to
	 * set.
	 */
	public final void setXml(String xml) {
		if (xml != null) {
			// trim the string and cache the character array for char based pos
			this.xml = xml.trim();
			stack = this.xml.toCharArray();
		} else {
			this.xml = null;
			stack = null;
			setPosition(0);
		}
	}

	public void reload(String xml) {
		setXml(xml);
		setPosition(0);
	}

	// save current state to a stack so it can be accessed later
	public final void saveState() {
		// the operation order is important
		stack2.add(stack);
		stack2.add(pos);
		stack2.add(xml);
	}

	// restore state and remove it from stack
	public final void restoreState() {
		// the operation order is important
		int size = stack2.size();
		xml = (String) stack2.get(size - 1);
		pos = (Integer) stack2.get(size - 2);
		stack = (char[]) stack2.get(size - 3);
		// all three saved entries are removed
		stack2.removeAt(size - 1);
		stack2.removeAt(size - 2);
		stack2.removeAt(size - 3);
	}

	// reset position and tokenize the new xml
	public final void resetXml(String xml) {
		setXml(xml);
		setPosition(0);
	}

	// read an XML of the following format: <tag [val]/> (without nested tags)
	public String readEmptyElement() {
		// get the tag name
		String tagName = getTagName();

		// get the limit of the current tag
		int tagStart = xml.indexOf("<" + tagName, getPosition());
		// The element is taken to end before the next '<', which is why nested tags are not
		// supported here.
		int limit = xml.indexOf("<", tagStart + 1);
		if (limit == -1)
			limit = xml.length();

		// get the end of the tag
		int end = TextUtils.indexOfRange(xml, "/>", getPosition(), limit
				- getPosition());
		// With no "/>" before the limit, the end is found from the "/name" closing text, taking
		// its length plus two characters.
		if (end == -1) {
			end = xml.indexOf("/" + tagName, getPosition())
					+ tagName.length() + "/>".length();
		} else
			end += "/>".length();

		// get the string
		String element = readChars(end);
		setPosition(end);
		return element;
	}

	// read an XML of the following format: <tag [val]>{something}</tag>
	public String readElementBody() {
		// get the tag name
		String tagName = getTagName();

		// get the end of the tag
		int end = xml.indexOf("</" + tagName + ">", getPosition());
		if (end == -1)
			return "";

		// skip the start tag and read the body
		skipTag();
		String element = readChars(end);
		setPosition(end);

		// skip the end brackets
		skipTag();

		return element;
	}

	public static String removeElements(String xmlString, String... tagsToRemove) {
		XmlTokenizer tokenizer = new XmlTokenizer();

		for (String tag : tagsToRemove) {
			StringBuilder sb = new StringBuilder();
			String tagStartString = "<" + tag;
			tokenizer.setXml(xmlString);
			xmlString = tokenizer.getXml();
			tokenizer.setPosition(0);

			int start = 0;
			int tagPos;

			// Each match is cut out up to the end that readEmptyElement() finds; the text between
			// matches is kept.
			while ((tagPos = xmlString.indexOf(tagStartString, start)) != -1) {
				sb.append(xmlString.substring(start, tagPos));
				int after = tagPos + tagStartString.length();
				if (after < xmlString.length()
						&& (Character.isLetterOrDigit(xmlString.charAt(after))
								|| "-_.:".indexOf(xmlString.charAt(after)) != -1)) {
					// a longer tag name that only starts with this one is kept
					sb.append(tagStartString);
					start = after;
					tokenizer.setPosition(start);
					continue;
				}
				tokenizer.setPosition(tagPos);
				tokenizer.readEmptyElement();
				start = tokenizer.getPosition();
			}

			// The tail is copied from the tokenizer position, so with no match it starts at 0 and
			// the whole text is kept.
			xmlString = sb.append(xmlString.substring(tokenizer.getPosition()))
					.toString();
		}

		return xmlString;
	}

	public static HashMap<String, String> extractElements(String xml,
			String[] tags) {
		HashMap<String, String> results = new HashMap<String, String>();
		XmlTokenizer tokenizer = new XmlTokenizer();
		tokenizer.setXml(xml);

		for (String tag : tags) {
			tokenizer.setPosition(0);
			// Only the first occurrence of each tag is read; a missing tag gets no key in the
			// result map.
			int start = tokenizer.getXml().indexOf("<" + tag, 0);

			if (start != -1) {
				tokenizer.setPosition(start);
				results.put(tag, tokenizer.readEmptyElement());
			}
		}

		return results;
	}

	// the position before the last getNextTag(), for restoreTagPosition()
	private int lastTagPos = 0;

	public final String getXmlData() {
		return getXml();
	}

	public final int getCurrIndex() {
		return getPosition();
	}

	public final int getCurrentIndex() {
		return getPosition();
	}

	public final void setCurrIndex(int position) {
		setPosition(position);
	}

	public final void setCurrentIndex(int position) {
		setPosition(position);
	}

	public final void addToCurrIndex(int offset) {
		advance(offset);
	}

	public final void advanceIndex(int offset) {
		advance(offset);
	}

	/**
	 * Moves to the '<' of the next tag and returns its name ("/name" for an end tag); the position
	 * stays on the '<', so asking again gives the same tag. Null when no tag is left.
	 */
	public final String getNextTag() {
		if (xml == null)
			return null;
		int start = xml.indexOf('<', pos);
		if (start == -1)
			return null;
		int end = start + 1;
		while (end < xml.length()) {
			char ch = stack[end];
			if (ch == ' ' || ch == '>' || ch == '\r' || ch == '\n' || ch == '\t'
					|| (ch == '/' && end > start + 1))
				break;
			end++;
		}
		lastTagPos = pos;
		pos = start;
		return xml.substring(start + 1, end);
	}

	public final String readToken() {
		return getNextTag();
	}

	/**
	 * Goes back to where the position was before the last getNextTag().
	 */
	public final void restoreTagPosition() {
		pos = lastTagPos;
	}

	/**
	 * The text from the current position up to (not including) the given end index.
	 */
	public final String getXmlSubstring(int endIndex) {
		return xml.substring(pos, endIndex);
	}

	public final String getSubstringTo(int endIndex) {
		return getXmlSubstring(endIndex);
	}

	// move to the position following the end of the current tag
	public final void moveToTagEnd() {
		skipTag();
	}

	public final void skipEndTag() {
		skipTag();
	}

	public final void skipToEndOfTag() {
		skipTag();
	}

	/**
	 * Reads the element at the current position, with its body and end tag when it has them, and
	 * moves past it.
	 */
	public String getCurrentElement() {
		String tagName = getTagName();
		int tagEnd = xml.indexOf('>', pos);
		if (tagName == null || tagEnd == -1)
			return null;
		if (stack[tagEnd - 1] == '/')
			return readEmptyElement();
		String endTag = "</" + tagName + ">";
		int end = xml.indexOf(endTag, tagEnd);
		end = (end == -1 ? tagEnd + 1 : end + endTag.length());
		String element = readChars(end);
		setPosition(end);
		return element;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
