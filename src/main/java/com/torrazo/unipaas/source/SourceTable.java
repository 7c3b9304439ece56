/*
 * Parses one element text into its name, an ordered map of attributes, and the picture, type and
 * length handed to Picture. parse is the only way to build one, since the constructor is private.
 * The accessors read the stored name and attributes, and getAttributes gives a read-only view of
 * them.
 */
package com.torrazo.unipaas.source;

import com.torrazo.unipaas.management.gui.Picture;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.xml.XmlTokenizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The display format of a control as its {@code <SourceTable>} element gives it: the empty element
 * inside holds the picture ({@code picture}), the type code ({@code type}, see {@link FieldType})
 * and the length ({@code len}) of the value; its other attributes are kept as they are.
 */
public class SourceTable extends Picture {
	private final String              name;
	private final Map<String, String> attributes;

	private SourceTable(String name, Map<String, String> attributes, String picture, FieldType type, int length) {
		super(picture, type, length);
		this.name = name;
		this.attributes = attributes;
	}

	/**
	 * Parses an element such as {@code <pic picture="###.##" type="N" len="6"/>}; attribute
	 * values are unescaped. Without a type the value is alpha.
	 *
	 * @return the source table, or null when the text is not an element
	 */
	public static SourceTable parse(String element) {
		if (element == null)
			return null;
		String text = element.trim();
		if (!text.startsWith("<"))
			return null;
		// The closing '/>' or '>' is cut off here and the leading '<' by the substring below; text
		// with no closing bracket keeps its whole tail.
		int end = text.endsWith("/>") ? text.length() - 2 : (text.endsWith(">") ? text.length() - 1 : text.length());
		text = text.substring(1, end).trim();

		int nameEnd = 0;
		// The name runs to the first whitespace: 'pic picture="x"' gives 'pic', and an element
		// with no attributes makes the whole text the name.
		while (nameEnd < text.length() && !Character.isWhitespace(text.charAt(nameEnd)))
			nameEnd++;
		String name = text.substring(0, nameEnd);

		Map<String, String> attributes = new LinkedHashMap<String, String>();
		String rest = text.substring(nameEnd).trim();
		if (rest.length() > 0) {
			ArrayList<String> tokens = XmlTokenizer.getTokens(rest, "\"");
			// Tokens are taken in pairs as name and then value. The i + 1 bound drops a last name
			// that has no value, and a repeated name keeps its last value.
			for (int i = 0; i + 1 < tokens.size(); i += 2)
				attributes.put(tokens.get(i), XmlTokenizer.unescape(tokens.get(i + 1)));
		}
		String picture = attributes.containsKey("picture") ? attributes.get("picture") : "";
		String typeCode = attributes.get("type");
		// Only the first character of the type attribute counts. A missing or empty code, or one
		// that fromCode maps to null, ends as ALPHA.
		FieldType type = (typeCode != null && typeCode.length() > 0) ? FieldType.fromCode(typeCode.charAt(0)) : null;
		if (type == null)
			type = FieldType.ALPHA;
		// Without len the length is 0.
		int length = attributes.containsKey("len") ? XmlTokenizer.parseIntValue(attributes.get("len")) : 0;
		return new SourceTable(name, attributes, picture, type, length);
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the value of the attribute, or null
	 */
	public String getAttribute(String attrName) {
		return attributes.get(attrName);
	}

	public Map<String, String> getAttributes() {
		return Collections.unmodifiableMap(attributes);
	}

	@Override
	public String toString() {
		return "SourceTable " + name + attributes;
	}
}
