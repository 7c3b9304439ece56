/*
 * entityEnd decides whether an '&' starts a known entity by looking at the text up to the next
 * ';', and entityValue maps the name to its text. decode copies the text character by character
 * and replaces each recognised entity.
 */
package com.torrazo.util;

/**
 * Decodes XML/HTML character entities: &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; and
 * numeric ones (&amp;#65; &amp;#x41;). An unknown or unterminated entity is kept as it is.
 */
public class EntityDecoder {
	/**
	 * An entity whose ';' lies more than 10 characters after the '&' is not looked up.
	 */
	private static final int MAX_ENTITY_LENGTH = 10;

	public static boolean containsEntities(String text) {
		if (text == null)
			return false;
		int amp = text.indexOf('&');
		while (amp != -1) {
			if (entityEnd(text, amp) != -1)
				return true;
			amp = text.indexOf('&', amp + 1);
		}
		return false;
	}

	public static boolean needsDecoding(String text) {
		return containsEntities(text);
	}

	/**
	 * Appends the decoded text to result.
	 */
	public void decode(String text, StringBuilder result) {
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			// A '&' that starts no known entity is copied as it is: 'a&b;c' stays unchanged, while
			// 'a&lt;b' gives 'a<b'.
			int end = (c == '&') ? entityEnd(text, i) : -1;
			if (end == -1) {
				result.append(c);
				i++;
			} else {
				result.append(entityValue(text.substring(i + 1, end)));
				i = end + 1;
			}
		}
	}

	// index of the ';' that ends a known entity starting at amp, or -1
	private static int entityEnd(String text, int amp) {
		int semi = text.indexOf(';', amp);
		if (semi == -1 || semi - amp > MAX_ENTITY_LENGTH)
			return -1;
		return entityValue(text.substring(amp + 1, semi)) != null ? semi : -1;
	}

	private static String entityValue(String name) {
		if (name.equals("amp"))
			return "&";
		if (name.equals("lt"))
			return "<";
		if (name.equals("gt"))
			return ">";
		if (name.equals("quot"))
			return "\"";
		if (name.equals("apos"))
			return "'";
		if (name.startsWith("#") && name.length() > 1) {
			try {
				// The name is read as hex when its second character is x or X, so '#x41' and '#65'
				// both give 'A'. NumberFormatException and the error toChars throws for an
				// out-of-range code are both IllegalArgumentException, so either ends as null.
				int code = (name.charAt(1) == 'x' || name.charAt(1) == 'X')
						? Integer.parseInt(name.substring(2), 16)
						: Integer.parseInt(name.substring(1));
				return new String(Character.toChars(code));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return null;
	}
}
