package com.torrazo.util;

import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class StringUtils2 {

	public static int findTrimmedEnd(String str, int end) {
		int i = end;

		if (i <= 0)
			return end;
		if (i > str.length())
			return -1;
		// Walk backwards counting blanks at the end of the string
		while (0 < i)
			if (str.charAt(i - 1) == ' ')
				i--;
			else
				break;
		return i;
	}

	public static String overwriteSegment(String str, int startPos, String insStr, int insStrOffs, int length) {
		// insert one string into another at given position,
		// overwrite existing characters, not insert
		StringBuilder dstStr = new StringBuilder(str.length() + length);

		if (TextWidthUtils.isDoubleByteMode() && str.length() < startPos) {
			dstStr.append(str);
			for (int i = str.length(); i < startPos; i++)
				dstStr.append(' ');
		} else 
			dstStr.append(str.substring(0, startPos));
		dstStr.append(insStr.substring(insStrOffs, insStrOffs + length));

		try {
			dstStr.append(str.substring(dstStr.length()));
		} catch (Exception e) {
		}

		return dstStr.toString();
	}

	public static String insertSegment(String str, int startPos, String insStr, int insStrOffs, int length) {
		StringBuilder dstStr = new StringBuilder(str.substring(0, startPos));

		if (insStrOffs + length < insStr.length())
			dstStr.append(insStr.substring(insStrOffs, insStrOffs + length));
		else
			dstStr.append(insStr.substring(insStrOffs));
		if (str.length() - startPos - length > 0)
			dstStr.append(str.substring(startPos + length));
		return dstStr.toString();
	}

	public static void copyChars(char[] target, int tOff, char[] src, int sOff, int len) {
		for (; len > 0 && tOff < target.length && sOff < src.length; len--, tOff++, sOff++)
			target[tOff] = src[sOff];
	}
	
	public static String insertRepeatedChar(String str, int startPos, char inserChar, int length) {
		StringBuilder buf = new StringBuilder(str.substring(0, startPos));
		
		for (; length > 0; length--)
			buf.append(inserChar);
		if (buf.length() < str.length())
			buf.append(str.substring(buf.length()));
		
		return buf.toString();
	}
	
	public static void fillChars(char[] target, int tOff, char inserChar, int len) {
		for (; len > 0 && tOff < target.length; len--, tOff++)
			target[tOff] = inserChar;
	}

	/**
	 * returns a substring from the first occurrence of a specified character string
	 * NOTE: case sensitive
	 * 
	 * @param originalString -
	 *            the original string
	 * @param checkFor -
	 *            the string to check for
	 * @return null if no occurrence if found
	 */
	public static String substringFromMatch(String originalString, String checkFor) {
		int index = originalString.indexOf(checkFor);
		if (index < 0)
			return null;
		return originalString.substring(index, originalString.length());
	}

	public static StringBuilder reverseBuilder(StringBuilder sb) {
		char[] result = sb.reverse().toString().toCharArray();
		return new StringBuilder(new String(result));
	}

	// Trim trailing spaces of the string
	public static String trimTrailingSpaces(String s) {
		if (s == null || s.length() == 0) 
			return s;
		
		int i = s.length()-1;
		for ( ; i >= 0 && s.charAt(i) == ' '; i--) {}
		i++;
		// If some space characters found
		if (i < s.length()) 
	    	return s.substring(0, i);
		else
			return s;	    
	}

	public static String trimLeadingSpaces(String s) {
		if (s == null || s.length() == 0) 
			return s;
		int len = s.length();
		
		int i = 0; 
		for ( ; i < len && s.charAt(i) == ' '; i++) {}
    	// If some space characters found
		if (i > 0) 
    		return s.substring(i);
    	else
			return s;	    
	}
	
	public static String trimDelimiter(String s, String delimiter){

		if (s.startsWith(delimiter))
			s = s.substring(delimiter.length());
		
		if (s.endsWith(delimiter))
			s = s.substring(0, s.length()-delimiter.length());
		
		if (s.length()==0)
			s = null;
		
		return s;
	}
	
	private static String padBuffer;

	public static String padRight(String s, int n) {
		int padLength = n - s.length();
		
		if (padLength > 0) {
			if (padBuffer == null || padBuffer.length() < padLength)
				padBuffer = appendRepeated(padBuffer, ' ', padLength);
			s = new StringBuilder(n).append(s).append(padBuffer, 0, padLength).toString();
		}
		return s;
	}
	
	public static String appendRepeated(String str, char appendChar, int numOfCharactersToPut) {
		StringBuilder sb = new StringBuilder((str == null) ? "" : str);
		
		for (int i = 0; i < numOfCharactersToPut; i++)
			sb.append(appendChar);
		
		return sb.toString();		
	}
	
	/**
	 * split string over the given separator(s)
	 */
	public static String[] splitOn(String str, String stringToSplitOnIt) {
		// split string by given string
		String ret[];
		
		if (stringToSplitOnIt.length() == 1) {
			// split string over char sequence (NOTE: not a regexp)
			ret = str.split(Pattern.quote(stringToSplitOnIt), -1);
		}
		else {
			// split string over all the char in the second parameter (stringToSplitOnIt)
			ret = str.split("[" + stringToSplitOnIt + "]", -1);
		}
		
		return ret;
	}

	
	protected final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * convert string to ascii hex string - e.g. "WA" will be converted to "5741" , "ab" to "6162" return it as string
	 * @param termsDigitsCount - must be 2 or 4 (2 - 8b, 4 - 16b)
	 */
	public static String toHexString(String buffer, int termsDigitsCount){
		int high, low;
		char[] bytes;

		GeneralUtils.assertTrue(termsDigitsCount == 2 || termsDigitsCount == 4);
	    bytes = buffer.toCharArray();
	    char[] hexStr = new char[buffer.length() * termsDigitsCount];
		
		if (termsDigitsCount == 2){
			for(int i = 0; i < buffer.length(); i++){
				high = ((bytes[i] & 0xf0) >>> 4);
				low = (bytes[i] & 0x0f);
				hexStr[i * 2] = HEX_DIGITS[high];
				hexStr[(i * 2) + 1] = HEX_DIGITS[low];
			}
		}
		else{
			for(int i = 0; i < buffer.length(); i++){
				high = ((bytes[i] & 0xf0) >>> 4);
				low = (bytes[i] & 0x0f);
				hexStr[i * 4] = HEX_DIGITS[(bytes[i] >>> 12) & 0x0f];
				hexStr[(i * 4) + 1] = HEX_DIGITS[(bytes[i] >>> 8) & 0x0f];
				hexStr[(i * 4) + 2] = HEX_DIGITS[high];
				hexStr[(i * 4) + 3] = HEX_DIGITS[low];
			}
		}
			
		return new String(hexStr);
	}

	/**
	 * Replace all occurrences of target by the string replacement<br>
	 * NOTE: target is treated as plain string and not a regexp
	 * 
	 * @param target - cannot be null
	 * @return the new string that was obtained by replacing all occurrences
	 */
	public static String replaceAllOccurrences(String orig, String target, String replacement) {
		int ind = orig.indexOf(target);
		if (ind == -1)
			return orig;
		
		StringBuilder sb = new StringBuilder(orig.length());
		int index = 0, next = 0;
		
		for (; ind != -1; ind = orig.indexOf(target, next)) {
			sb.append(orig.substring(index, index + ind - index) + replacement);
			index = ind + target.length();
			next = index;
		}
		
		sb.append(orig.substring(index));
		
		return sb.toString();
	}
	
	/**
	 * Replace all occurrences of multiple targets by their string replacements<br>
	 * NOTE: all elements of targets are treaded as plain strings and not as a regexp
	 * 
	 * @param targets - cannot be null
	 * @return the new string that was obtained by replacing all occurrences
	 */
	public static String replaceMultiple(String orig, String[] targets, String[] replacements) {
		String[] tmpTargets = new String[targets.length];
		System.arraycopy(targets, 0, tmpTargets, 0, targets.length);
		
		Ref<Integer> targetIndexRef = new Ref<Integer>(0);
		int ind = indexOfFirstMatch(orig, tmpTargets, 0, targetIndexRef);
		boolean noMatch = ind == -1;
		int targetIndex = targetIndexRef.value;
		if (noMatch)
			return orig;
		
		StringBuilder sb = new StringBuilder(orig.length());
		int index = 0, next = 0;
		
		while (ind != -1) {
			sb.append(orig.substring(index, index + ind - index) + replacements[targetIndex]);
			index = ind + tmpTargets[targetIndex].length();
			next = index;
			targetIndexRef = new Ref<Integer>(targetIndex);
			ind = indexOfFirstMatch(orig, tmpTargets, next, targetIndexRef);
			targetIndex = targetIndexRef.value;
		}
		
		sb.append(orig.substring(index));
		
		return sb.toString();
	}
	
	private static int indexOfFirstMatch(String orig, String[] targets, int start, Ref<Integer> targetIndex) {
		int firstMatch = -1;
		
		// find first occurrence of <targets>
		for (int i = 0; i < targets.length; i++) {
			if (targets[i] == null)
				continue;
			
			int curMatch = orig.indexOf(targets[i], start);
			if (curMatch == -1)
				targets[i] = null;
			else if (curMatch < firstMatch || firstMatch == -1) {
				firstMatch = curMatch;
				targetIndex.value = i;
			}
		}
		if (firstMatch > -1)
			return firstMatch;
		
		targetIndex.value = -1;
		
		return -1;
	}
		
	public static String replaceNth(String orig, String target, int nth, String replacement) {
		if (replacement == null)
			return orig;
		int tLen = target.length();
		int startFrom=0, i = 0;
		
		// find index where nth apperance starts
		for (; i < nth && startFrom != -1; i++) {
			startFrom = orig.indexOf(target, startFrom + (i == 0 ? 0 : tLen));
		}
		
		if (startFrom != -1) {
			String start = orig.substring(0, startFrom);
			String end = orig.substring(startFrom + tLen, startFrom + tLen + (orig.length() - startFrom - tLen));
			
			return start + replacement + end;
		}

		return orig;
	}
	
	// convert special symbols between original, escaped and XML forms, by direction
	public static String convertSpecialChars(String name, char direction) {
		String[] orgStr = { "\\", "-", "," };
		String[] safeStr = { "\\\\", "\\-", "\\," };
		String[] xmlStr = { new String("&#092;"), new String("&#045;"), new String("&#044;") };
		
		switch (direction) {
		case '\u0001': // original to XML
			name = replaceMultiple(name, orgStr, xmlStr);
			break;
		case '\u0003': // XML to original
			name = replaceMultiple(name, xmlStr, orgStr);
			break;
		case '\u0004': // XML to escaped
			name = replaceMultiple(name, xmlStr, safeStr);
			break;
		case '\u0002': // escaped to XML
			name = replaceMultiple(name, safeStr, xmlStr);
			break;
		case '\u0005': // escaped to original
			name = replaceMultiple(name, safeStr, orgStr);
			break;
		}
		
		return name;
	}
	
	public static void convertList(ArrayList<String> list, char direction) {
		if (list == null)
			return;
		
		int size = list.size();
		for (int i = 0; i < size; i++) {
			String name = list.get(i);
			name = convertSpecialChars(name, direction);
			list.set(i, name);
		}
	}
	
	public static String truncateAt(String str, int maxLen) {
		return str.substring(0, findTrimmedEnd(str, Math.min(maxLen, str.length())));
	}
	
	public static String decodeEntities(String s){
		
		if (!EntityDecoder.containsEntities(s))
			return s;
		
		EntityDecoder entityDecoder = new EntityDecoder();
		StringBuilder logBuf = new StringBuilder("");
		entityDecoder.decode(s,logBuf);
		s=logBuf.toString();
		return s;
	}
	
	public static String buildWildcardPattern(String searchBuffer, int outLen, char wildcardSigh) {
		searchBuffer = TextUtils.padRight(searchBuffer, outLen, ' ');
		StringBuilder searchBuffetStr = new StringBuilder(outLen);

		boolean padding = false;
		boolean escape = false;
		int index = 0;

		for (; !padding && index < outLen; index++) {
			char charAtIndex = searchBuffer.charAt(index);
			switch (charAtIndex) {
			case '*':
				if (escape) {
					searchBuffetStr.append(searchBuffer.charAt(index));					
				}else{					
					searchBuffetStr = TextUtils.appendChars(searchBuffetStr, wildcardSigh, outLen - searchBuffetStr.length());
					padding = true;
				}
				escape = false;
				break;
			case '?':
				searchBuffetStr.append(wildcardSigh);
				escape = false;
				break;
			case '\\':
				// trying to escape special characters
				boolean doesnt_need_to_be_escaped = (index + 1 < outLen && searchBuffer.charAt(index + 1) != '*' && searchBuffer.charAt(index + 1) != '\\');
				if (escape || doesnt_need_to_be_escaped)
					searchBuffetStr.append(searchBuffer.charAt(index));				
				escape = !escape;
				break;
			default:
				searchBuffetStr.append(searchBuffer.charAt(index));
				escape = false;
				break;
			}
		}

		return TextUtils.trimTrailing(searchBuffetStr.toString(), new Character[] { '\0' });
	}
	
	/**
	 * adds leading characters to string to reach a certain length
	 * @param str
	 * @param length
	 * @param character the character to add
	 */
	public static String padLeft(String str, int length, char character){
		while (length > str.length()){
			str = character + str;
		}
		return str;
	}
}
