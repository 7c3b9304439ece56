/*
 * Rebuilds a string value that the server split into spans of plain text joined by hex-written
 * runs, then appends it, encoded or plain, to the caller's builder. The caller has already read
 * the first length field and removed its flag. The reader then walks span, run, length, repeating
 * while the length carries the flag, and ends with one last plain span.
 */
package com.torrazo.unipaas.management.data;

import com.torrazo.richclient.monitor.Base64Codec;
import com.torrazo.util.DataTypes;

/**
 * Reads a value that the server sent in spans. A span starts with its text; it is followed by a
 * run of characters written as hex (a four-digit count, then two hex digits per character) and by
 * the four-digit length of the next span. A length with the 0x8000 bit set means that another run
 * follows that span. For "AB\0\0C" the data is "8002AB000200000001C".
 */
final class DataSpanReader {
	/**
	 * Top bit of a four-hex-digit length; once it is taken off, a span is at most 0x7FFF
	 * characters long.
	 */
	private static final int SPAN_FLAG = 0x8000;

	private DataSpanReader() {
	}

	/**
	 * Reads the spanned value that starts at valueStart and whose first span is len characters long
	 * (the 0x8000 flag already removed). The value is put into result, Base64 encoded unless the
	 * session runs in beta (plain) mode, as the unspanned values are. The type is the one of the
	 * values list; only alpha, unicode and blob values come spanned.
	 *
	 * @return the number of characters read from valueStart
	 */
	static int readSpannedField(String value, int len, int valueStart, DataTypes.FieldType type,
			StringBuilder result, boolean isBetaMode) {
		// Any other type, null included, is refused with IllegalArgumentException before anything
		// is read.
		if (type != DataTypes.FieldType.ALPHA && type != DataTypes.FieldType.UNICODE
				&& type != DataTypes.FieldType.BLOB && type != DataTypes.FieldType.BLOB_VECTOR)
			throw new IllegalArgumentException("in DataSpanReader.readSpannedField(): values of type " + type + " are not spanned");
		StringBuilder field = new StringBuilder();
		int pos = valueStart;
		int spanLen = len;
		boolean more = true;

		while (more) {
			// Data too short for the span text gives IndexOutOfBoundsException; a short or non-hex
			// count or pair fails in substring or Integer.parseInt.
			if (pos + spanLen > value.length())
				throw new IndexOutOfBoundsException("in DataSpanReader.readSpannedField(): data string too short: " + value);
			field.append(value, pos, pos + spanLen);
			pos += spanLen;

			// the run of characters written as hex
			int runLen = Integer.parseInt(value.substring(pos, pos + 4), 16);
			// The run count is four hex digits, so a run holds at most 0xFFFF characters.
			pos += 4;
			for (int i = 0; i < runLen; i++) {
				// Each two hex digits become one char, so a run carries codes 0x00 to 0xFF only;
				// for example, "00" gives the char 0.
				field.append((char) Integer.parseInt(value.substring(pos, pos + 2), 16));
				pos += 2;
			}

			// the length of the next span; the last span has no flag
			spanLen = Integer.parseInt(value.substring(pos, pos + 4), 16);
			pos += 4;
			// With the flag, the loop goes round again for that span and another run; without it,
			// the span read below is the last one and no run follows it.
			if ((spanLen & SPAN_FLAG) != 0)
				spanLen -= SPAN_FLAG;
			else {
				if (pos + spanLen > value.length())
					throw new IndexOutOfBoundsException("in DataSpanReader.readSpannedField(): data string too short: " + value);
				field.append(value, pos, pos + spanLen);
				pos += spanLen;
				more = false;
			}
		}

		String text = field.toString();
		// The whole value is encoded once, after every span and run has been joined, not piece by
		// piece.
		result.append(isBetaMode ? text : Base64Codec.encodeText(text));
		// Counts from valueStart, not from the first length field. For "8002AB000200000001C" with
		// valueStart 4 and len 2: "AB" is read, run 0002 adds two chars 0, and length 0001 has no
		// flag, so "C" ends the value at position 19 and 15 is returned.
		return pos - valueStart;
	}
}
