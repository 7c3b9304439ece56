/*
 * Checks the static helpers of XmlTokenizer, which split attribute text, escape text and pick
 * elements out of a string. It also checks how a tokenizer reads one XML text from a position that
 * moves only when the caller moves it. A tokenizer keeps a stack of saved text and position pairs:
 * saveState and reload let it read another text, and restoreState brings it back.
 */
package com.torrazo.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class XmlTokenizerTest {

	@Test
	public void attributesAreSplitIntoNameValuePairs() {
		// strict mode: names trimmed and stripped of '=', an empty value kept as "", the last too
		ArrayList<String> tokens = XmlTokenizer.getTokens(" id=\"5\" name=\"\" type=\"x\" text=\"\"", "\"");
		assertEquals(Arrays.asList("id", "5", "name", "", "type", "x", "text", ""), tokens);
	}

	@Test
	public void escapeAndUnescapeAreInverse() {
		String text = "a<b>=\"c\" 'd' \\e";
		String escaped = XmlTokenizer.escape(text);
		// Each special char becomes a backslash and a letter (< l, > g, = e, double quote q,
		// apostrophe o), and the backslash itself is doubled, so unescape can undo every step.
		assertEquals("a\\lb\\g\\e\\qc\\q \\od\\o \\\\e", escaped);
		assertEquals(text, XmlTokenizer.unescape(escaped));
		assertEquals("a&amp;b", XmlTokenizer.escapeAmpersand("a&b"));
	}

	@Test
	public void tagsAreReadInOrder() {
		XmlTokenizer tokenizer = new XmlTokenizer("<form name=\"f\"><control id=\"1\"/></form>");
		assertEquals("form", tokenizer.getNextTag());
		// the position stays on the tag until the caller moves past it
		assertEquals("form", tokenizer.getNextTag());
		tokenizer.moveToTagEnd();
		assertEquals("control", tokenizer.getNextTag());
		// The whole self-closing tag is returned and the position moves past it, so the next tag
		// is the end tag of form.
		assertEquals("<control id=\"1\"/>", tokenizer.readEmptyElement());
		assertEquals("/form", tokenizer.getNextTag());
		tokenizer.skipEndTag();
		// Past the last tag, getNextTag gives null.
		assertNull(tokenizer.getNextTag());
	}

	@Test
	public void elementBodyAndCurrentElement() {
		XmlTokenizer tokenizer = new XmlTokenizer("<a x=\"1\">body</a><b/>");
		// The text between the first element's tags is returned and the position moves past its
		// end tag, so the current element is then b.
		assertEquals("body", tokenizer.readElementBody());
		assertEquals("<b/>", tokenizer.getCurrentElement());

		// z does not occur in the text, so only k is in the map; removeElements drops both k and
		// m.
		HashMap<String, String> found = XmlTokenizer.extractElements("<r><k v=\"1\"/><m/></r>", new String[] { "k", "z" });
		assertEquals("<k v=\"1\"/>", found.get("k"));
		assertEquals(1, found.size());
		assertEquals("<r></r>", XmlTokenizer.removeElements("<r><k v=\"1\"/><m/></r>", "k", "m"));
	}

	@Test
	public void nestedStatesAreRestoredInReverseOrder() {
		XmlTokenizer tokenizer = new XmlTokenizer("<first/>");
		// Each saveState pushes the current text and position before reload replaces the text, so
		// the two restores give back the second text at 5, then the first at 3.
		tokenizer.setPosition(3);
		tokenizer.saveState();
		tokenizer.reload("<second/>");
		tokenizer.setPosition(5);
		tokenizer.saveState();
		tokenizer.reload("<third/>");

		tokenizer.restoreState();
		assertEquals("<second/>", tokenizer.getXml());
		assertEquals(5, tokenizer.getPosition());
		tokenizer.restoreState();
		assertEquals("<first/>", tokenizer.getXml());
		assertEquals(3, tokenizer.getPosition());
	}
}
