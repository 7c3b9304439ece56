/*
 * Stand-in for what the Android runtime offers and the JVM host lacks: the code names charsets by
 * android.util.Xml.Encoding.X.toString() ("UTF_8", "UTF_16", "US_ASCII", "ISO_8859_1"), which
 * Android's charset lookup accepts; this provider lets the JVM that hosts Robolectric accept them too.
 */
package com.torrazo.host;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.spi.CharsetProvider;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The four names of Android's Xml.Encoding values map onto the JVM's standard charsets, so both
 * the lookup and the resulting Charset match those of the host.
 */
public class AndroidCharsetNames extends CharsetProvider {

	@Override
	public Charset charsetForName(String name) {
		switch (name) {
		case "UTF_8":
			return StandardCharsets.UTF_8;
		case "UTF_16":
			return StandardCharsets.UTF_16;
		case "US_ASCII":
			return StandardCharsets.US_ASCII;
		case "ISO_8859_1":
			return StandardCharsets.ISO_8859_1;
		default:
			// Any other name returns null, which leaves the lookup to the JVM's other providers or
			// lets it fail as usual.
			return null;
		}
	}

	@Override
	public Iterator<Charset> charsets() {
		// Nothing is listed, so these names resolve only through a lookup by name and never appear
		// in Charset.availableCharsets.
		return Arrays.<Charset>asList().iterator();
	}
}
