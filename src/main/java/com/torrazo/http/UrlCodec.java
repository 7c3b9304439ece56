/*
 * URL-encodes and decodes text and bytes. Encoding turns a string into bytes in a given charset,
 * keeps unreserved ASCII, turns spaces into '+', and writes every other byte as %xx with lowercase
 * hex. The static encodingEnabled flag makes the byte encoders return their input unchanged.
 * Decoding feeds plain ASCII and %XX bytes into a MixedBuffer, so runs of bytes are decoded
 * together in the chosen charset, while %uXXXX and non-ASCII characters go in as chars.
 */
package com.torrazo.http;

import android.util.Xml;

import com.torrazo.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class UrlCodec  {
	
	public static boolean encodingEnabled = true;

	private static String asciiDecode(byte[] b) {
		// A null array gives an empty string, and so does an unsupported charset.
		try {
			return (b == null) ? "" : new String(b, 0, b.length, Xml.Encoding.US_ASCII
					.toString());
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}

		return "";
	}

	public static String decode(String s, Xml.Encoding e) {
		return s == null ? null : decodeUrl(s, e);
	}

	private static String decodeUrl(String s, Xml.Encoding e) {
		int len = s.length();
		MixedBuffer buf = new MixedBuffer(len, e);

		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);

			// '+' becomes a space, which is then buffered as a byte like any other ASCII
			// character.
			if (c == '+') {
				c = ' ';
			} else if (c == '%' && i + 1 < len && s.charAt(i + 1) == 'u') {
				// %uXXXX: four hex digits of one UTF-16 code unit
				if (i + 5 < len) {
					int hex1 = hexValue(s.charAt(i + 2));
					int hex2 = hexValue(s.charAt(i + 3));
					int hex3 = hexValue(s.charAt(i + 4));
					int hex4 = hexValue(s.charAt(i + 5));
					if (hex1 >= 0 && hex2 >= 0 && hex3 >= 0 && hex4 >= 0) {
						buf.appendChar((char) ((hex1 << 12) | (hex2 << 8) | (hex3 << 4) | hex4));
						i += 5;
						continue;
					}
				}
				appendEncoded(buf, c);
				continue;
			} else if (c == '%' && i + 2 < len) {
				// %XX gives one raw byte. "%C3%A9" buffers bytes C3 and A9, which decode together
				// to one character under UTF-8. A '%' not followed by two hex digits is kept as
				// is.
				int h = hexValue(s.charAt(i + 1));
				int l = hexValue(s.charAt(i + 2));
				if (h >= 0 && l >= 0) {
					buf.appendByte((byte) ((h << 4) | l));
					i += 2;
					continue;
				}
			}

			appendEncoded(buf, c);
		}

		return buf.toText();
	}

	public static void appendEncoded(MixedBuffer b, char c) {
		// Characters below 0x80 go to the byte buffer so that they decode in the same run as
		// neighbouring %XX bytes; other characters flush any pending bytes and are stored as
		// chars.
		if ((0xff80 & c) == 0)
			b.appendByte((byte) c);
		else
			b.appendChar(c);
	}

	public static String toEncodedString(byte[] bin) {
		return bin == null ? null : asciiDecode(encodeBytes(bin));
	}

	public static String encodeLogged(String s, Xml.Encoding enc) {
		String ss = null;
		if (s != null) {
			ss = asciiDecode(encodeToBytes(s, enc));
			
			Logger.getInstance().writeDebugToLog(String.format("\nString: {0}\nUrlEncoded by: {1}\nTo: {2}", s, enc, ss));
		}
		
		return ss;
	}

	private static byte[] encodeBytesCore(byte[] buf, int offset, int count, boolean extraSpace) {
		if (!encodingEnabled)
			return buf;

		int spaces = 0;
		int escapes = 0;
		int end = offset + count;

		for (int i = offset; i < end; i++) {
			// The first pass counts spaces and escapes to size the output: each escape takes two
			// extra bytes, while a space stays one byte as '+'.
			char c = (char) buf[i];
			if (c == ' ')
				spaces++;
			else if (!isUnreserved(c))
				escapes++;
		}

		// encodeToBytes passes false, so a string that needs no change comes back as its own byte
		// array.
		if (extraSpace || spaces > 0 || escapes > 0) {
			int enc = 0;
			// For "a b/" there is one space and one escape, giving 2 + 4 = 6 bytes: a+b%2f.
			byte[] rv = new byte[(escapes * 2) + count];

			for (int i = offset; i < end; i++) {
				byte b = buf[i];
				// A byte of 0x80 or above widens to a char above the unreserved range, so it is
				// always escaped; byte 0xC3, for example, becomes "%c3".
				char c = (char) b;
				if (isUnreserved(c)) {
					rv[enc++] = b;
				} else if (c == ' ') {
					rv[enc++] = '+';
				} else {
					rv[enc++] = '%';
					rv[enc++] = (byte) hexDigit(((b >> 4) & 0xf));
					rv[enc++] = (byte) hexDigit((b & 0xf));
				}
			}

			buf = rv;
		}

		return buf;
	}

	public static String encodeSpaces(String s) {
		// Only spaces are replaced; every other character is left as it is.
		return s != null && s.indexOf(' ') >= 0 ? s.replace(" ", "%20") : s;
	}

	public static byte[] encodeBytes(byte[] buf) {
		return buf == null ? null : encodeRange(buf, 0, buf.length);
	}

	public static byte[] encodeToBytes(String s, Xml.Encoding enc) {
		if (s == null)
			return null;

		byte[] buf = null;

		try {
			buf = s.getBytes(enc.toString());
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			return null;
		}

		return encodeBytesCore(buf, 0, buf.length, false);
	}

	public static byte[] encodeRange(byte[] buf, int offset, int count) {
		if (buf == null && count == 0)
			return null;

		// The range checks only read buf.length; out-of-range values are not rejected.
		if (offset < 0 || (offset >= (buf.length > 0 ? buf.length : 1)))
			;

		if (count < 0 || ((offset + count) > (buf.length > 0 ? buf.length : 1)))
			;

		// extraSpace is true here, so encodeBytes and encodeRange return a new array whenever
		// encoding is enabled.
		return encodeBytesCore(buf, offset, count, true);
	}

	public static String decodeSpaces(String s) {
		return s != null ? s.replace("%20", " ") : s;
	}

	public static byte[] readAll(InputStream stream) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int r;
		try {
			do {
				// Reads in 2048-byte chunks until read returns zero or less; an IOException stops
				// the loop and returns the bytes collected so far.
				r = stream.read(buffer);
				if (r <= 0)
					break;
				b.write(buffer, 0, r);

			} while (true);
			stream.close();

		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return b.toByteArray();
	}

	public static char hexDigit(int n) {
		// Expects a value from 0 to 15 and gives lowercase letters for 10 to 15, so 12 gives 'c'.
		if (n <= 9)
			return (char) (n + (int) '0');

		return (char) (n - 10 + (int) 'a');
	}

	/**
	 * Letters, digits and -_.!*'() pass through; everything else, including '~', is
	 * percent-encoded.
	 */
	public static boolean isUnreserved(char c) {
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
			return true;
		switch (c) {
		case '-':
		case '_':
		case '.':
		case '!':
		case '*':
		case '\'':
		case '(':
		case ')':
			return true;
		}

		return false;
	}

	private static int hexValue(char c) {
		if (c >= '0' && c <= '9')
			return ((int) c) - ((int) '0');

		if (c >= 'a' && c <= 'f')
			return ((int) c) - ((int) 'a') + 10;

		if (c >= 'A' && c <= 'F')
			return ((int) c) - ((int) 'A') + 10;

		// -1 marks a non-hex character, and callers check each digit for >= 0 before using it.
		return -1;
	}
}
