/*
 * Pins the string helpers of TextUtils to small worked examples.
 */
package com.prirara.java.elemnts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextUtilsTest {

	@Test
	public void unicodeEscapesRoundTrip() {
		String text = "a b!";
		String escaped = TextUtils.escapeUnicode(text);
		// Space and '!' become their four hex digits between underscores, while letters stay as
		// they are.
		assertEquals("a_0020_b_0021_", escaped);
		assertEquals(text, TextUtils.unescapeUnicode(escaped));
	}

	@Test
	public void numbersAndPadding() {
		// The digits are read in base 16: 1 × 16 + 15 = 31.
		assertEquals(31, TextUtils.polyHash("1F", 16));
		assertEquals(255, TextUtils.parseInt("ff", 16));
		assertEquals("ff", TextUtils.toRadixString(255, 16));
		assertEquals("ab  ", TextUtils.padRight("ab", 4, ' '));
		assertEquals("00ab", TextUtils.padLeft("ab", 4, '0'));
	}

	@Test
	public void trimmingAndSearching() {
		assertEquals("abc", TextUtils.trimTrailing("abc--", '-'));
		assertEquals("abc", TextUtils.trimLeading("  abc"));
		// The match starts at index 3, so adding 1 gives 4, and a range ending at 3 cannot hold
		// the match, giving -1.
		assertEquals(4, TextUtils.indexOfRange("abc/>de", "/>", 0, 7) + 1);
		assertEquals(-1, TextUtils.indexOfRange("abc/>de", "/>", 0, 3));
		assertTrue(TextUtils.startsWithIgnoreCase("HTTP://x", "http"));
		assertFalse(TextUtils.startsWithIgnoreCase(null, "http"));
		assertTrue(TextUtils.isNullOrEmpty(""));
	}
}
