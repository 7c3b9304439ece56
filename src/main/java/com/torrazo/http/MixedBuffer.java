package com.torrazo.http;

import android.util.Xml;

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

	// Moves pending bytes into the char buffer, one char per byte.
	private void flushBytes() {
		if (byteCount > 0) {
			int len = byteCount;
			for (int i = 0; i < len; i++) {
				// Each byte becomes one char, sign-extended, so bytes of 0x80 and above give chars
				// from 0xff80; the stored encoding is not used.
				charBuffer[charCount] = (char) byteBuffer[i];
				charCount++;
			}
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
