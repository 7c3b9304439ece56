/*
 * Feeds a byte document to XmlDocumentReader with a handler that records each element's tag, text
 * and id attribute. The recorded order shows that a parent is reported after its children, on its
 * closing tag.
 */
package com.torrazo.richclient.monitor;

import static org.junit.Assert.assertEquals;

import com.prirara.java.elemnts.NamedValuesList;
import com.torrazo.util.XmlHandler;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class XmlDocumentReaderTest {

	@Test
	public void eachElementReachesTheHandlerWithItsTextAndAttributes() {
		// The list is final because the anonymous handler captures it.
		final List<String> seen = new ArrayList<String>();
		XmlHandler handler = new XmlHandler() {
			@Override
			public void handleElement(String tag, String text, NamedValuesList attrs) {
				seen.add(tag + "|" + text + "|" + attrs.getJoinedValues("id"));
			}
		};
		String xml = "<ErrorCodes><ErrorMessage id=\"7\">Bad value</ErrorMessage>"
				+ "<ErrorMessage id=\"8\">X</ErrorMessage><empty id=\"9\"/></ErrorCodes>";
		new XmlDocumentReader(handler).parse(xml.getBytes(StandardCharsets.UTF_8));

		assertEquals(4, seen.size());
		assertEquals("ErrorMessage|Bad value|7", seen.get(0));
		// a one-character text is kept
		assertEquals("ErrorMessage|X|8", seen.get(1));
		assertEquals("empty||9", seen.get(2));
		// The parent has no own text, and its missing id attribute is joined as the string "null".
		assertEquals("ErrorCodes||null", seen.get(3));
	}
}
