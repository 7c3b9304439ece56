/*
 * Checks that StringUtils2 decodes XML character entities and writes each char as hex digits.
 */
package com.torrazo.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtils2Test {

	@Test
	public void entitiesAreDecoded() {
		assertEquals("a<b & \"c\" A", StringUtils2.decodeEntities("a&lt;b &amp; &quot;c&quot; &#65;"));
		// no known entity: the text is kept as it is
		assertEquals("a & b;", StringUtils2.decodeEntities("a & b;"));
	}

	@Test
	public void eachCharIsFourHexDigitsOfItsSixteenBits() {
		// A gives 0041 and the second char gives 05D0, each padded to four digits.
		assertEquals("004105D0", StringUtils2.toHexString("A\u05d0", 4));
	}
}
