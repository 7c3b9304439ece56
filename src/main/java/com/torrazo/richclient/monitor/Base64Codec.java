/*
 * Converts between text or bytes and standard base-64, using the 64-character alphabet with '='
 * padding. The string entry points turn text into bytes through a charset and pass them to
 * encodeBytes or decodeBytes. They turn the result back into a string through ISO-8859-1, which
 * maps each byte to one char. decodeBytes relies on DECODE_TABLE, which the static block fills
 * from ALPHABET at class load. The decode-side entry points rethrow any failure unchecked through
 * sneakyThrow.
 */
package com.torrazo.richclient.monitor;

import android.util.Xml;

import com.torrazo.util.GeneralUtils;
import com.torrazo.util.StringUtils2;

import java.io.UnsupportedEncodingException;

public final class Base64Codec {

	/**
	 * The index is the 6-bit value and the element is its ASCII character; encodeBytes indexes it
	 * only with values masked to 0..63.
	 */
	private static byte[] ALPHABET = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
			'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k',
			'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', '+', '/' };

	/**
	 * Reverse lookup keyed by ASCII code; only the 64 alphabet characters get meaningful entries,
	 * and every other slot, '=' included, stays 0.
	 */
	private static byte[] DECODE_TABLE = new byte[128];

	static {
		for (int i = 0; i < ALPHABET.length; i++) {
			DECODE_TABLE[ALPHABET[i]] = (byte) i;
		}
	}

	public static String encodeDefault(String text) {
		return decode(text, null);
	}

	/**
	 * Encodes the specified text using the specified charSet, and then
	 * base-64-encodes the resulting bytes.
	 * 
	 * @param text
	 *            the text to encode.
	 * @param charSet
	 *            charset to use for the convertion.
	 * @return the base-64 encoding of the encoded bytes within the specified
	 *         text.
	 */
	public static String encode(String text, String charSet) {

		// Any failure, including an unknown charset, is printed and turned into an empty string
		// rather than propagated.
		try {
			return encodeChecked(text, false, charSet);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String encodeChecked(String text, boolean padded, String charSet) throws Exception {
		if (text == null)
			return null;
		if (text.equals(""))
			return text;
		try {
			byte[] encodedBytes;
			Xml.Encoding encoding;
			encoding = Xml.Encoding.ISO_8859_1;
			// charSet must be non-null because of the toString call; the ISO-8859-1 conversion
			// below loses nothing because base-64 output is pure ASCII.
			encodedBytes = encodeBytes(text.getBytes(charSet.toString()));
			return new String(encodedBytes, 0, encodedBytes.length, encoding.toString());
		} catch (RuntimeException exp) {
			throw new Exception(exp.getMessage());
		}
	}

	/**
	 * Encodes the specified data into base-64.
	 * 
	 * @param data
	 *            the data to encode.
	 * @return a byte array of base-64 encoded bytes.
	 */
	public static byte[] encodeBytes(byte[] data) {
		if (data == null)
			return null;
		// Output length is always a multiple of four, since each started group of three input
		// bytes yields four characters; e.g. 4 bytes give (4+2)/3*4 = 8.
		byte[] dstBuff = new byte[(data.length + 2) / 3 * 4];
		int srcIndex = 0;
		int dstIndex = 0;
		// Handles only complete three-byte groups; for 4 input bytes it runs once (srcIndex 0) and
		// leaves one byte for the tail.
		while (srcIndex < data.length - 2) {
			dstBuff[dstIndex++] = ALPHABET[(GeneralUtils.shiftRight(data[srcIndex], 2) & 0x3F)];
			dstBuff[dstIndex++] = ALPHABET[(GeneralUtils.shiftRight(data[srcIndex + 1], 4) & 0xF | data[srcIndex] << 4 & 0x3F)];
			dstBuff[dstIndex++] = ALPHABET[(GeneralUtils.shiftRight(data[srcIndex + 2], 6) & 0x3 | data[srcIndex + 1] << 2 & 0x3F)];
			dstBuff[dstIndex++] = ALPHABET[(data[srcIndex + 2] & 0x3F)];
			srcIndex += 3;
		}
		// One leftover byte yields two characters and two leftover bytes yield three; the last
		// byte's low bits are shifted left, so the unused bits come out as zero.
		if (srcIndex < data.length) {
			dstBuff[dstIndex++] = ALPHABET[((GeneralUtils.shiftRight(data[srcIndex], 2)) & 0x3F)];
			if (srcIndex < data.length - 1) {
				dstBuff[dstIndex++] = ALPHABET[(GeneralUtils.shiftRight(data[srcIndex + 1], 4) & 0xF | data[srcIndex] << 4 & 0x3F)];
				dstBuff[dstIndex++] = ALPHABET[(data[srcIndex + 1] << 2 & 0x3F)];
			} else {
				dstBuff[dstIndex++] = ALPHABET[(data[srcIndex] << 4 & 0x3F)];
			}
		}
		// Fills the remaining slots with '=' (ASCII 61): two after a one-byte tail, one after a
		// two-byte tail, none otherwise.
		for (; dstIndex < dstBuff.length; dstIndex++) {
			dstBuff[dstIndex] = 61;
		}
		return dstBuff;
	}

	public static String encodeText(String text) {
		if (text == null)
			return null;
		if (text.equals(""))
			return text;
		String encodeText = encodeDefault(text);
		encodeText = StringUtils2.toHexString(encodeText, 2);
		return encodeText;
	}

	public static String decode(String text, String charSet) {
		try {
			if (text == null) {
				return null;
			}
			// A single space is treated like empty input and returned unchanged instead of being
			// decoded.
			if (text.equals("") || text.equals(" ")) {
				return text;
			}
			try {
				byte[] decodedBytes;
				Xml.Encoding encoding;
				encoding = Xml.Encoding.ISO_8859_1;
				decodedBytes = decodeBytes(text.getBytes(encoding.toString()));
				// Without a charset, the decoded bytes become chars one-to-one through ISO-8859-1.
				String resultCharSet = charSet == null ? encoding.toString() : charSet;
				return new String(decodedBytes, 0, decodedBytes.length, resultCharSet);

			} catch (RuntimeException exp) {
				throw new Exception(exp.getMessage());
			}
		} catch (Throwable t) {
			// Rethrows the original Throwable, checked or not, without wrapping, so callers see
			// the real exception type even though no throws clause is declared.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Decodes the specified base-64-encoded byte array.
	 * 
	 * @param data
	 *            a base-64 encoded byte array of bytes.
	 * @return a decoded byte array of bytes.
	 */
	public static byte[] decodeBytes(byte[] data) {
		if (data == null)
			return null;
		int tail = data.length;
		// Steps back over trailing '=' characters so the output size excludes padding.
		while (data[(tail - 1)] == 61)
			tail--;
		// Each four-character group holds three bytes, so subtracting one per group from the
		// unpadded length gives the byte count: 'QUJD' gives 4-1=3, and 'QQ==' gives 2-1=1.
		byte[] dst = new byte[tail - data.length / 4];

		// Overwrites the caller's array in place with 6-bit values, so the input bytes no longer
		// hold the original characters afterwards.
		for (int idx = 0; idx < data.length; idx++) {
			data[idx] = DECODE_TABLE[data[idx]];
		}
		int didx = 0;
		int sidx = 0;
		// Decodes whole three-byte groups; a final group of one or two bytes is left for the steps
		// below.
		while (didx < dst.length - 2) {
			dst[didx] = ((byte) ((data[sidx] << 2 & 0xFF | GeneralUtils.shiftRight(data[(sidx + 1)], 4) & 0x3) & 0xFF));

			if (dst[didx] < 0) {
				dst[didx] += 256;
			}
			dst[(didx + 1)] = ((byte) ((data[(sidx + 1)] << 4 & 0xFF | GeneralUtils.shiftRight(data[(sidx + 2)], 2) & 0xF) & 0xFF));

			if (dst[(didx + 1)] < 0) {
				dst[(didx + 1)] += 256;
			}
			dst[(didx + 2)] = ((byte) ((data[(sidx + 2)] << 6 & 0xFF | data[(sidx + 3)] & 0x3F) & 0xFF));

			if (dst[(didx + 2)] < 0) {
				dst[(didx + 2)] += 256;
			}
			sidx += 4;
			didx += 3;
		}
		// Up to two leftover bytes come from the next four-character group. didx is advanced
		// unconditionally, so when dst is already full both checks fail and nothing is written.
		if (didx < dst.length) {
			dst[didx] = ((byte) ((data[sidx] << 2 & 0xFF | GeneralUtils.shiftRight(data[(sidx + 1)], 4) & 0x3) & 0xFF));
		}

		didx++;

		if (didx < dst.length) {
			dst[didx] = ((byte) ((data[(sidx + 1)] << 4 & 0xFF | GeneralUtils.shiftRight(data[(sidx + 2)], 2) & 0xF) & 0xFF));
		}

		return dst;
	}

	public static byte[] decodeToBytes(String text) throws UnsupportedEncodingException {
		byte[] decodedBytes;
		try {
			if (text == null) {
				return null;
			}
			// Empty or single-space input yields an empty array rather than null.
			if (text.equals("") || text.equals(" ")) {
				return new byte[0];
			}
			try {
				decodedBytes = decodeBytes(text.getBytes(Xml.Encoding.ISO_8859_1.toString()));
				return decodedBytes;
			} catch (RuntimeException exp) {
				throw new Exception(exp.getMessage());
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Generic erasure makes the cast to T unchecked, so the Throwable is thrown as it is; the
	 * RuntimeException return type only lets callers write 'throw sneakyThrow(t)'.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
