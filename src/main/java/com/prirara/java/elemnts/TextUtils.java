/*
 * Static string and byte helpers. They cover a reversible escape that writes non-alphanumeric
 * characters as _hhhh_ hex codes, replace and search limited to a range, little-endian reads of
 * unsigned integers and UTF-16 strings from byte arrays, radix conversion, trimming by a character
 * set or by whitespace, and padding via Commons Lang.
 */
package com.prirara.java.elemnts;

import org.apache.commons.lang3.StringUtils;

public class TextUtils {

	/**
	 * Letters and digits pass through unchanged. Any other char becomes its UTF-16 code in
	 * lowercase hex, zero-padded to four digits and wrapped in underscores, so a space gives
	 * "_0020_" and an underscore gives "_005f_". Escaping underscores this way lets
	 * unescapeUnicode reverse the result.
	 */
	public static String escapeUnicode(String aString){		
	
		StringBuilder b = new StringBuilder();
		
		for (int i = 0; i < aString.length(); i++){
			if (Character.isLetterOrDigit(aString.charAt(i)))			
				b.append(aString.charAt(i));			
			else{
				String hex = toRadixString(aString.charAt(i), 16);
				while(hex.length() < 4){
					hex="0" + hex;
				}
				
				b.append("_" + hex + "_");
			}
		}
		
		return b.toString();
		
	}
	
	/**
	 * Null or empty input returns an empty string. For example, "a_0020_b" decodes to "a b".
	 */
	public static String unescapeUnicode(String aString){
		StringBuilder b = new StringBuilder();
		int c = 0;
		int l = 0;
		if ((aString) == null){
			return b.toString();
		}
		else{
			if (aString.length() == 0){
				return b.toString();
			}
			l = aString.indexOf('_');
			while (l != -1){
				// An escape spans six chars from l. If its closing position is at or past the end,
				// the loop stops and the rest is appended unchanged.
				if (l + 5 >= aString.length()){
					break;
				}
				if (aString.charAt(l + 5) == '_'){
					// Copies the text since the last escape, then decodes the four hex digits
					// after the underscore at l and resumes past the closing underscore.
					b.append(aString.substring(c, l) + decodeUnicodeEscape(aString.substring(l)));
					c = l + 6;
					l = aString.indexOf('_', c);
				}
				else{
					// This is not an escape. The underscore is copied literally and the search
					// restarts at the next char.
					b.append(aString.substring(c, l + 1));
					c = l + 1;
					l = aString.indexOf('_', c);
				}
			}
			b.append(aString.substring(c));
			return b.toString();
		}
	}
	
	private static String decodeUnicodeEscape(String aString){
		
		if (aString != null && aString.length() >= 5){			
			try{
				// Chars 1 to 4 are the hex digits. If parsing fails, the six-char escape is kept
				// as written.
				int c = Integer.parseInt(aString.substring(1,5), 16);				
				return Character.toString((char) c);
			}
			catch(Exception E){
				return aString.substring(0, 6);
			}
		}
		else{
			return aString;
		}			
	}
	
	/**
	 * Replaces matches of search only inside the aCount chars from aStart, and each match must fit
	 * wholly in that window. Text outside the window is copied as is into a new builder. For
	 * example, "aaaa" with search "aa", replace "b", start 1 and count 2 gives "aba".
	 */
	public static StringBuilder replaceInRange(StringBuilder aString, String search, String replace, int aStart, int aCount){
		int l = 0;
		StringBuilder b = new StringBuilder();
		b.append(aString.substring(0, aStart));
		l = 0;
		
		while (l < aCount) {
			if (l + aStart >= aString.length()){
				break;			
			}
			
			if (aString.charAt(l + aStart) == search.charAt(0) && l + search.length() <= aCount
					&& l + aStart + search.length() <= aString.length()){
				if (aString.substring(l + aStart, l + aStart + search.length()).equals(search)){
					b.append(replace);
					l = l + search.length() - 1;
				}
				else{
					b.append(aString.charAt(l + aStart));
				}
			}
			else{
				b.append(aString.charAt(l + aStart));
			}
			l = l + 1;
		}		
		
		// If the window reaches past the end, there is no tail to copy.
		if (aString.length() >= aStart + aCount){			
			b.append(aString.substring(aStart + aCount));			
		}
		return b;
	}	
	
	public static int compareStrings(String s1, String s2){
		return s1.compareTo(s2);
	}
	
	/**
	 * Searches only the window from start to start+count, which must lie within source. A hit is
	 * shifted back to a position in the whole string, and -1 means no hit in the window.
	 */
	public static int indexOfRange(String source, String find, int start, int count){
		int res = 0;
		res = source.substring(start, start + count).indexOf(find);
		
		if (res != -1){
			res = res + start;
		}
		
		return res;
	}	
	
	/**
	 * Reads aCount bytes from aStart as an unsigned little-endian integer. It walks from the
	 * highest byte down, adding and shifting, then adds the byte at aStart. For example, bytes
	 * 0x34 0x12 give 0x1234. With four bytes, a top byte of 0x80 or more makes the result
	 * negative.
	 */
	public static int readUnsignedShort(byte[] aBuffer, int aStart, int aCount){
		
		int result = 0;
		short work;
		
		int last = aStart + aCount;
		
		int i = last;
		for (; i > aStart + 1; i--){
			
			// Java bytes are signed, so adding 256 maps negatives into 0 to 255.
			work = (aBuffer[i-1] >= 0? (short) aBuffer[i-1]:(short)(256 + aBuffer[i-1]));
			result += work;
			result = result << 8;
		}
		i--;
		
		result = result + (aBuffer[i] >= 0? (short) aBuffer[i]:(short)(256 + aBuffer[i]));
		return result;
		
	}
	
	//Spec STRING - UTF16 little endian - Ends with 0x0000 or a line feed - The terminator is not counted in aLength!
	//aLength counts characters; readBytes receives the offset just past the terminator.
	public static String readUtf16String(byte[] aBuffer, int aStart, int aLength, Ref<Integer> readBytes){	
		StringBuilder sb = new StringBuilder("");
		char cUint16;
		int i = 0;	
				
		i = 0;
		// Each two-byte unit is one char. Reading stops at a zero unit, a line feed, or after
		// aLength units.
		cUint16 = (char) readUnsignedShort(aBuffer, aStart, 2);		
		
		while ((cUint16 != 0) && cUint16 != 0x0A && i < aLength){
			sb.append(cUint16);
			i = i + 1;	
			cUint16 = (char) readUnsignedShort(aBuffer, i * 2 + aStart, 2);			
		}
		
		// Counts two bytes per kept char plus two for the terminator. This runs before a trailing
		// CR is dropped, so that CR's bytes stay counted.
		readBytes.value = aStart + sb.length() * 2 + 2;
		// A line ending in CR LF stops at the LF; its CR is not part of the text.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\r')
			sb.deleteCharAt(sb.length() - 1);

		return sb.toString();
		
	
	}
	
	/**
	 * Radixes 2, 8 and 16 use the JDK's unsigned lowercase forms. Other radixes collect remainders
	 * least significant first and then reverse them, so 5 in radix 3 gives "12". A zero value
	 * gives an empty string there, and a negative value gives its magnitude's digits with no sign.
	 */
	public static String toRadixString(int value, int radix){
		
		if (radix == 2){
			return Integer.toBinaryString(value);
		}
		else if(radix == 16){
			return Integer.toHexString(value);
		}
		else if(radix == 8){
			return Integer.toOctalString(value);
		}
		else{
			StringBuilder sb = new StringBuilder();
			int val = value;
			while(val != 0){				
				int remainder = val % radix;
				val = val / radix;
				sb.append(toDigitChar(remainder));
			}
			return sb.reverse().toString();
		}
	}
	
/**
 * Values above 15 map to '0'.
 */
private static char toDigitChar(int digit){
		
		digit = Math.abs(digit);
		switch(digit){
			case 0:
				return '0';
			case 1:
				return '1';
			case 2:
				return '2';
			case 3:
				return '3';
			case 4:
				return '4';
			case 5:
				return '5';
			case 6:
				return '6';
			case 7:
				return '7';
			case 8:
				return '8';
			case 9:
				return '9';
			case 10:
				return 'A';
			case 11:
				return 'B';
			case 12:
				return 'C';
			case 13:
				return 'D';
			case 14:
				return 'E';
			case 15:
				return 'F';
			default: 
				return '0';
		}
		
	}
	
	/**
	 * Any char that is not a hex digit counts as 0.
	 */
	public static int hexDigitValue(char charDigit){
		
		int res = 0;
		switch(charDigit){
		case '0':
			res = 0;
			break;
		case '1':
			res = 1;
			break;
		case '2':
			res = 2;
			break;
		case '3':
			res = 3;
			break;
		case '4':
			res = 4;
			break;
		case '5':
			res = 5;
			break;
		case '6':
			res = 6;
			break;
		case '7':
			res = 7;
			break;
		case '8':
			res = 8;
			break;
		case '9':
			res = 9;
			break;
		case 'a':
		case 'A':
			res = 10;
			break;
		case 'b':
		case 'B':
			res = 11;
			break;
		case 'c':
		case 'C':
			res = 12;
			break;
		case 'd':
		case 'D':
			res = 13;
			break;
		case 'e':
		case 'E':
			res = 14;
			break;
		case 'f':
		case 'F':
			res = 15;
			break;
		default:
			break;			
		}
		return res;
	}
	
	/**
	 * Computes result*factor+digit for each char, so "1f" with factor 16 gives 31. Overflow wraps.
	 */
	public static int polyHash(String text, int factor){
		int result = 0;
		for (char c : text.toCharArray()){
			
			result = result * factor + hexDigitValue(c);
			
		}
		return result;		
	}
	
	/**
	 * A null argument throws inside the try and yields false.
	 */
	public static boolean startsWithIgnoreCase(String aString, String startString){
						
		try{
						
			if (startString.length() > aString.length())
				return false;
			
			return aString.substring(0, startString.length()).equalsIgnoreCase(startString);
		}
		catch(Exception e){
			return false;
		}
	}
	
	public static boolean isEmpty(String aString){
		if (aString == null){
			return true;
		}
		else if(aString.equals("")){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * With no chars given, trailing whitespace is trimmed, and otherwise any trailing char in the
	 * list. trailingFrom moves left until a char to keep appears. A null string or a null array
	 * returns the input unchanged.
	 */
	public static String trimTrailing(String aString, Character... charsToTrim){
		
		if (aString == null || charsToTrim == null) return aString;
		
		int trailingFrom = aString.length();
		
		for (int i = aString.length() - 1; i >= 0; i--){
			
			boolean isTrimChar = true;
			
			if (charsToTrim.length != 0){				
				isTrimChar = false;
				for (int j = 0; j < charsToTrim.length; j++){
					if (aString.charAt(i) == charsToTrim[j].charValue()){
						isTrimChar = true;
						break;
					}
				}
			}
			else{
				isTrimChar = Character.isWhitespace(aString.charAt(i));
			}
			
			if (isTrimChar){				
				trailingFrom = i;
			}
			else
				break;
		}
		return aString.substring(0, trailingFrom);
	}
	
	/**
	 * leadingFrom moves one past each leading trim char, and the scan stops at the first kept
	 * char.
	 */
	public static String trimLeading(String aString, Character... charsToTrim){
		
		if (aString == null || charsToTrim == null) return aString; 
		
		int leadingFrom = 0;
		
		for (int i = 0; i < aString.length(); i++){
			
			boolean isTrimChar = true;
			
			if (charsToTrim.length != 0){
				isTrimChar = false;
				for (int j = 0; j < charsToTrim.length; j++){
					if (aString.charAt(i) == charsToTrim[j].charValue()){
						isTrimChar = true;
						leadingFrom = i + 1;
						break;
					}
				}
			}
			else{
				isTrimChar = Character.isWhitespace(aString.charAt(i));
				if (isTrimChar)
					leadingFrom = i + 1;
			}
			
			if (!isTrimChar)
				break;
		}
		return aString.substring(leadingFrom);
		
	}
	
	public static String trim(String aString, Character... chars){
		return trimTrailing(trimLeading(aString, chars), chars);
	}
	
	/**
	 * Builds a copy, so sb itself is left unchanged.
	 */
	public static StringBuilder appendChars(StringBuilder sb, char c, int count){
		StringBuilder result = new StringBuilder(sb.toString());		
		for (int i = 0; i < count; i++){
			result.append(c);
		}
		return result;
	}
	
	public static String insertAt(String source, int index, String addition){		
		return source.substring(0, index) + addition + source.substring(index);
	}
	
	/**
	 * Commons Lang returns a source already at least fixedLength long unchanged, and returns null
	 * for a null source.
	 */
	public static String padLeft(String source, int fixedLength, char paddingChar){
		return StringUtils.leftPad(source, fixedLength, paddingChar);
	}
	
	public static String padRight(String source, int fixedLength, char paddingChar){
		return StringUtils.rightPad(source, fixedLength, paddingChar);
	}

	/**
	 * A blank or NUL character counts as empty.
	 */
	public static boolean isEmpty(char c){
		return c == ' ' || c == '\0';
	}

	public static boolean isNullOrEmpty(String aString){
		return isEmpty(aString);
	}

	/**
	 * Parses an integer in the given radix, e.g. "1F" in radix 16 gives 31.
	 */
	public static int parseInt(String text, int radix){
		return Integer.parseInt(text.trim(), radix);
	}
}
