package com.torrazo.http;

import android.util.Xml;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Collects bytes and chars in arrival order; pending bytes are turned into chars before the next
 * char or on toText.
 */
public class MixedBuffer {
	private byte[] byteBuffer;
	private char[] charBuffer;

	private int byteCount;
	private int charCount;
	private Xml.Encoding encoding;
	private int capacity;

	/**
	 * sz is the input length, and appends never exceed it because each input char adds at most one
	 * entry.
	 */
	public MixedBuffer(int sz, Xml.Encoding e) {
		this.capacity = sz;
		this.encoding = e;

		charBuffer = new char[sz];
	}

	public final void appendByte(byte b) {
		if (byteBuffer == null)
			byteBuffer = new byte[capacity];
		byteBuffer[byteCount++] = b;
	}

	public final void appendChar(char c) {
		if (byteCount > 0)
			flushBytes();

		charBuffer[charCount++] = c;
	}

	// Moves pending bytes into the char buffer, decoded with the stored encoding.
	private void flushBytes() {
		if (byteCount > 0) {
			int len = byteCount;
			// Decoding never yields more chars than bytes; without an encoding each byte maps to one char.
			String s = new String(byteBuffer, 0, len, encoding == null ? StandardCharsets.ISO_8859_1
					: Charset.forName(encoding.name().replace('_', '-')));
			s.getChars(0, s.length(), charBuffer, charCount);
			charCount += s.length();
			byteCount = 0;
		}
	}

	public final String toText() {
		if (byteCount > 0)
			flushBytes();

		// An empty buffer gives "" rather than null.
		return (charCount > 0) ? new String(charBuffer, 0, charCount) : "";
	}
}
