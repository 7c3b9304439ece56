package com.torrazo.util;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Text Width Utility methods
 *
 * 1. For width-based calculation 2. For handling calculation for "MultiBytes
 * Encoding" like JapaneseText 3. Other calculation
 *
 */
public final class TextWidthUtils {
    // Multibyte information
    private static boolean multiByte;
    private static boolean japanese;
    private static boolean korean;
    private static boolean chinese;
    private static String encoding; // byte/character encoding;

    /**
     * Return true if current default language is multy byte (Ex. Japanese, Chinese, etc.)
     */
    public final static boolean isMultiByte() {
        return multiByte;
    }

    /**
     * Return true if current default language is Japanese
     */
    public final static boolean isJapanese() {
        return japanese;
    }

    /**
     * Return true if current default language is Korean
     */
    public final static boolean isKorean() {
        return korean;
    }

    /**
     * Return byte/character encoding of the default locale
     */
    public final static String getEncoding() {
        return encoding;
    }

    // Initialization
    static {
        // Runs once at class load, so later changes to the default locale are not seen; both "chi"
        // and "zho" are checked because a locale may report either ISO 639-2 code for Chinese.
        String lang = Locale.getDefault().getISO3Language();
        if (lang.equals("jpn"))
        {
            japanese = true;
            encoding = "Shift_JIS";
        }
        else
        if (lang.equals("kor"))
        {
            korean = true;
            encoding = "euc-kr";
        }
        else
        if (lang.equals("chi") || lang.equals("zho"))
        {
            chinese = true;
            encoding = "big5";
        }
        else
            encoding = "UTF-16"; // double byte character encoding

        // Only these three languages switch on width counting; every other locale counts one
        // column per character.
        multiByte = chinese | japanese | korean;
    }

    /**
     * Return a string's display width (double byte characters are counted as two).
     */
    public final static int getDisplayWidth(String s) {
        return TextWidthUtils.widthOf(s, s.length());
    }

    // Count display width, not string length.
    private final static int widthOf(final String s, int len) {
        // Outside a multibyte locale the width equals the character count, so no per-character
        // scan is done.
        if (!isMultiByte()) {
            return len;
        }
        else {
            int w = 0;
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);

                // Characters up to '~' and half-width katakana (FF61 to FF9F) take one column;
                // everything else takes two. For example "aあ" has width 3.
                if (c <= '~' || '\uFF61' <= c && c <= '\uFF9f') {
                    w++;
                }
                else {
                    w += 2;
                }
            }
            return w;
        }
    }

    // Division of string by column index .
    private final static CutRange getCutRange(final String s, int ofs, final int len) {
        int slen = s.length();
        int col = 0, i, dwc, cs, ce;
        char c;
        boolean lspace = false, rspace = false;

        ofs = ofs < 0 ? 0 : ofs; // make zero if less than zero
        int ofc = ofs; // offset width
        int e = len;
        int p = ofc + e; // calculate end column index

        cs = ce = -1;

        for (i = 0; i < slen; i++) {
            c = s.charAt(i);
            dwc = c <= '~' || '\uFF61' <= c && c <= '\uFF9f' ? 1 : 2;

            col += dwc;
            if (ce < 0 && ofc < col) {
                // The window starts in the right half of a wide character, so that character is
                // skipped and a space stands in for its visible half.
                if (dwc == 2 && ofc == col - 1) { // if 2nd column of double
                                                    // byte character
                    cs = i + 1;
                    lspace = true;

                }
                else {
                    cs = i;
                }
                // Setting the offset to the maximum int keeps the start from matching again on
                // later characters.
                ofc = Integer.MAX_VALUE; // start found, don't match it again
            }

            if (cs >= 0 && p < col) {
                // The window ends on the left half of a wide character; it is excluded and a space
                // marks the half that remains.
                if (dwc == 2 && p == col - 1) { // if 2nd column of double
                                                // byte character
                    rspace = true;
                }
                ce = i;
                break;
            }
        }

        if (cs < 0) { // return an empty range at the end if the offset exceeds the string
            CutRange range = new CutRange();
            range.startIndex = range.endIndex = slen;
            return range;
        }

        if (ce >= 0)
            slen = ce;
        else if (cs == 0) // range covers the whole string
            return null;

        CutRange range = new CutRange();
        range.startIndex = cs;
        range.endIndex = slen;
        range.startSpace = lspace;
        range.endSpace = rspace;

        return range;
    }

    // Find cut index from given width
    public final static CutPoint getCutPoint(String s, int len) {
        int slen = s.length();
        int col = 0, i, dwc, e = len, p;
        char c;

        // A negative width is treated as zero, so the first character is then always the cut
        // point.
        e = e < 0 ? 0 : e; // make zero if less than zero

        p = e;

        int ci = -1; // cut index
        boolean rspace = false;

        for (i = 0; i < slen; i++) {
            c = s.charAt(i);
            dwc = c <= '~' || '\uFF61' <= c && c <= '\uFF9f' ? 1 : 2;

            col += dwc;

            // Have enough string
            if (p < col) {
                if (dwc == 2 && p + 1 == col) { // if 2nd column of double
                                                // byte character
                    rspace = true;
                }
                ci = i;
                break;
            }
        }

        CutPoint point = new CutPoint();
        if (ci < 0) // if whole string is cut off
        {
            point.beyondEnd = true;
            point.width = col; // calculated string width
        }
        else {
            point.index = ci;
            point.splitChar = rspace; // read/write as space
        }

        return point;
    }

    // Divide double byte character string
    public final static String substringWidth(String s, int ofs, int len) {
        if (len > 0 && s != null && s.length() > 0) {
            CutRange range = TextWidthUtils.getCutRange(s, ofs, len);

            if (range == null) // nothing need to trim
                return s;

            if (range.endIndex <= 0)
                return "";

            // The range can be empty when the start was pushed past a split wide character.
            String result = range.startIndex >= range.endIndex ? "" : s.substring(range.startIndex, range.endIndex);
            if (range.startSpace && range.endSpace)
                result = " " + result + " ";
            else if (range.startSpace)
                result = " " + result;
            else if (range.endSpace)
                result += " ";
            return result;
        }
        return "";
    }

    // 1.Cut from lower bound
    // 2.Set cut position is second byte of double byte character
    public static String truncateWidth(String s, int len) {

        if (len > 0 && s != null && s.length() > 0) {
            CutPoint point = TextWidthUtils.getCutPoint(s, len);

            // The whole string fits, so it is returned unchanged.
            if (point == null || point.beyondEnd) // if whole string is cut off
                return s;

            String result = point.index <= 0 ? "" : s.substring(0, point.index);

            if (point.splitChar)
                result += " ";
            return result;
        }
        return "";
    }

    // Retrieve given String width from right to left.
    public static String suffixWidth(String s, int len) {
        if (len > 0 && s != null) {
            int slen = s.length();
            if (s.length() <= 0)
                return "";
            int cols = 0, i, dwc;
            char c;

            for (i = slen - 1; i >= 0; i--) {
                c = s.charAt(i);
                dwc = c <= '~' || '\uFF61' <= c && c <= '\uFF9f' ? 1 : 2;

                cols += dwc;

                if (cols == len) {
                    return s.substring(i, slen);
                }
                else if (cols > len) // store first part if need to put into
                                        // write-offset
                    return " " + s.substring(i + 1, slen); // column. space
                                                            // means that first
                                                            // part of string is
                                                            // written.

            }
            return s;
        }
        return "";
    }

    // Insert/overwrite string
    public static String overlay(String base, String src, int ofs, int len) {
        final CutPoint basePoint, srcPoint;

        if (base == null) {
            return "";
        }

        if (src == null || len <= 0) {
            return base;
        }

        // Converts the 1-based column to the count of columns kept before the written text.
        int ofc = ofs - 1;

        basePoint = TextWidthUtils.getCutPoint(base, ofc); // base string.
                                                            // before writing.
        srcPoint = TextWidthUtils.getCutPoint(src, len); // source string. write
                                                            // this.
        int i;
        StringBuilder result = new StringBuilder();

        // ------------------
        // Before writing
        // ------------------
        if (basePoint != null && !basePoint.beyondEnd) {
            if (basePoint.index > 0)
                result.append(base.substring(0, basePoint.index));

            if (basePoint.splitChar)
                result.append(' ');
        }
        else {
            result.append(base);

            // -----------------------------------------------------
            // Special:append space if lack, or write-offset is long
            // -----------------------------------------------------
            for (i = basePoint.width; i < ofc; i++) {
                result.append(' ');
            }
        }

        // ------------------
        // Writing
        // ------------------
        if (srcPoint == null || srcPoint.beyondEnd) {
            result.append(src);

            // srcPoint.width is the width of src; spaces pad the written part out to len columns.
            for (i = srcPoint.width; i < len; i++) {
                result.append(' ');
            }
        }
        else {
            if (srcPoint.index > 0)
                result.append(src.substring(0, srcPoint.index));

            if (srcPoint.splitChar)
                result.append(' ');
        }

        // ------------------
        // After writing
        // ------------------
        if (basePoint != null && !basePoint.beyondEnd) {
            int c_end = basePoint.index;
            int slen = base.length();

            if (basePoint.splitChar) {
                // The wide character split at the write start is dropped from the tail as well; a
                // space takes its remaining column.
                c_end++;
                result.append(' '); // write space instead of cutting first
                                    // byte.
            }
            if (c_end < slen)
                result.append(base.substring(c_end, slen));
        }

        return result.toString();
    }

    /**
     * Removes len columns starting at 1-based column ofs; a wide character cut in half becomes a
     * space. A range that covers the whole string yields an empty result.
     */
    public static String deleteWidth(String s, int ofs, int len) {

        if (s == null) {
            return "";
        }
        if (len <= 0) {
            return s;
        }
        // A negative offset is treated as column 1; an offset of 0 becomes -1 and is then clamped
        // to 0 in getCutRange.
        int ofc = ofs < 0 ? 1 : ofs;

        CutRange range = TextWidthUtils.getCutRange(s, ofc - 1, len);

        if (range == null)
            return "";

        StringBuilder result = new StringBuilder();

        result.append(s.substring(0, range.startSpace ? range.startIndex - 1 : range.startIndex));
        if (range.startSpace)
            result.append(' ');
        int p_end = range.endIndex;
        int slen = s.length();

        if (range.endSpace) {
            result.append(' ');
            p_end++;
        }
        if (p_end < slen) {
            result.append(s.substring(p_end, slen));
        }

        return result.toString();
    }

    /**
     * Returns the 1-based display column where exp first appears, or 0 when it is not found or is
     * empty.
     */
    public static int widthIndexOf(String s, String exp) {
        if (exp.length() == 0) // return 0 if search word is empty
            return 0;
        int idx = s.indexOf(exp);
        if (idx < 0)
            return 0;
        idx = widthOf(s, idx);

        return idx + 1;
    }

    // return result string
    // strhow : the string used for replacement
    public static String replaceWidth(String s, String strhow, int ofs, int len) {
        if (s == null)
            return "";

        if (len <= 0 || strhow == null || strhow.length() == 0) {
            return s;
        }

        int ofc = ofs < 0 ? 1 : ofs;

        CutRange range = TextWidthUtils.getCutRange(s, ofc - 1, len);
        CutPoint point = TextWidthUtils.getCutPoint(strhow, len);

        if (range == null) {
            // The range covers all of s, so only the fitted part of strhow is returned.
            if (point == null || point.beyondEnd) {
                return strhow;
            }
            else {
                return strhow.substring(0, point.index);
            }
        }

        StringBuilder result = new StringBuilder();

        // ----------------
        // Before writing #1
        // ----------------
        result.append(s.substring(0, range.startSpace ? range.startIndex - 1 : range.startIndex));
        if (range.startSpace)
            result.append(' ');

        // ----------------
        // Writing
        // ----------------
        if (point != null && !point.beyondEnd) {
            result.append(strhow.substring(0, point.index));
            if (point.splitChar)
                result.append(' ');
        }
        else
            result.append(strhow);

        // -----------------
        // After writing
        // -----------------
        int p_end = range.endIndex;
        int slen = s.length();

        if (range.endSpace) {
            result.append(' '); // space instead of cutting first half digit
            p_end++;
        }
        if (p_end < slen) {
            result.append(s.substring(p_end, slen));
        }

        return result.toString();
    }

    // Index base replacement including full-width consideration
    public static String replaceAt(String s, String strhow, int index, int len) {

        StringBuilder result = new StringBuilder();

        if (index < 0) {
            index = 0;
        }
        else if (index >= 1) {
            index--;
        }

        if (len < 0)
            len = 0;

        result.append(s.substring(0, Math.min(index, s.length())));

        // A positive value means the index lies past the end of s, so spaces fill the gap.
        int padLen = index - s.length();
        int i;

        for (i = padLen; i > 0; i--) // Space L
            result.append(' ');

        result.append(strhow.substring(0, Math.min(len, strhow.length()))); // Writing
        padLen = s.length() - (index + len);

        if (padLen > 0) {
            result.append(s.substring(index + len));
        }

        padLen = len - strhow.length();

        for (i = padLen; i > 0; i--) { // Space R
            result.append(' ');
        }

        return result.toString();
    }

    // Fix string based on length
    public static String fixWidth(String s, int width) {
        if (s != null && width > 0) {
            // Holds at most width characters, since each character takes at least one column.
            char[] c = new char[width + 1];
            int slen = s.length();
            char ch;
            int i, cols = 0, dwc;
            for (i = 0; i < slen; i++) {
                ch = s.charAt(i);
                dwc = ch <= '~' || '\uFF61' <= ch && ch <= '\uFF9f' ? 1 : 2;
                if (cols + dwc > width) {
                    break;
                }
                cols += dwc;
                c[i] = ch;
            }

            // For "あ" with width 3 this gives cols 2 and i 1, so slen is 2 and one space is added.
            for (slen = width - cols + i ; i < slen; i++)
                c[i] = ' ';

            return new String(c, 0, slen);
        }
        return "";
    }

    /**
     * Count the characters of text that fit in the width taken by the first width characters of orgText.
     *
     * @param orgText: original text
     * @param text: new text
     * @param width : column width
     * @param isDefString: when false, a trailing split character is not counted
     */
    public static int charsForWidth(String orgText, String text, int width, boolean isDefString) {
        if (width < 0)
            return 0;
        // Clamped so the substring below cannot run past orgText.
        if (width > orgText.length()) // text may have some valid chars points to the original text,
                                        // then we may exceed the original text length.
            width = orgText.length();

        String dispTxt;

        // pad the text with spaces up to the display width of the original text
        int dispLenDiff = TextWidthUtils.getDisplayWidth(orgText) - TextWidthUtils.getDisplayWidth(text);
        if (dispLenDiff > 0) {
            StringBuilder dispTxtBuf = new StringBuilder(text);
            for (; dispLenDiff>0; dispLenDiff--)
                dispTxtBuf.append(' ');
            dispTxt = dispTxtBuf.toString();
        }
        else
            dispTxt = text;

        byte[] s = null;

        try {
            s = orgText.substring(0, width).getBytes(encoding);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String t = TextWidthUtils.truncateWidth(dispTxt, isMultiByte() ? s.length : width);
        int len = t.length();

        // Drops a trailing space that truncateWidth added for a split wide character, but not a
        // space that was in the text itself.
        if (!isDefString && !(len <= 0) && ' ' == t.charAt(len - 1) && dispTxt .charAt(len - 1) != ' ') {
            len--;
        }

        return len;
    }

    /**
     * Only when text2 is wider than text is it cut to fit text's width; otherwise its full length
     * is returned.
     */
    public static int fitLength(String text, String text2) {
        int lenDiff = TextWidthUtils.getDisplayWidth(text2) - TextWidthUtils.getDisplayWidth(text);

        int fittedLength = (lenDiff > 0 ? charsForWidth(text, text2, text.length(), false) : text2.length());

        return fittedLength;
    }

    /**
     * Get first byte value of String
     *
     * @param str A String
     * @return first byte value
     */
    public static int firstByteValue(String str) {
        try {
            // The first character is encoded in the locale encoding. An empty string throws here,
            // and that exception is not caught.
            byte b[] = str.substring(0, 1).getBytes(encoding);
            return (b[0] & 0xFF);
        }
        catch (UnsupportedEncodingException e) {
            return 0;
        }
    }

    /**
     * byteToString
     *
     * @param b Byte value
     * @return String including one byte
     */
    public static String byteToString(int b) {
        byte[] bb = new byte[1];
        bb[0] = (byte) b;
        String str = "";
        try {
            str = new String(bb, encoding);
        }
        catch (UnsupportedEncodingException e) {
        }

        return str;
    }

    /**
     * Check the character takes only one column .
     */
    public final static boolean isSingleWidth(char c) {
        return (c <= '~' || '\uFF61' <= c && c <= '\uFF9f');
    }

    /**
     * Check the character is a digit(0~9) .
     */
    public static boolean isDigit(char c) {
        return '0' <= c && c <= '9';
    }

    /**
     * Check the character is an operator( '*', '+', ',', '-', '.', '/' ).
     */
    public static boolean isOperator(char c) {
        switch (c) {
            case '*':
            case '+':
            case ',':
            case '-':
            case '.':
            case '/':
                return true;
        }
        return false;
    }

    // The settings below all follow the locale: width counting, double byte checks and the locale
    // encoding are on in a multi byte locale (Japanese, Korean, Chinese).

    public static boolean isEnabled() {
        return isMultiByte();
    }

    public static boolean isMultiWidth() {
        return isMultiByte();
    }

    public static boolean isTextWidthEnabled() {
        return isMultiByte();
    }

    public static boolean isWidthSensitive() {
        return isMultiByte();
    }

    public static boolean isMultiByteEnabled() {
        return isMultiByte();
    }

    public static boolean isWideCharMode() {
        return isMultiByte();
    }

    public static boolean isDoubleByteMode() {
        return isMultiByte();
    }

    public static boolean isDoubleByteLocale() {
        return isMultiByte();
    }

    public static boolean isTranslatorSupported() {
        return isMultiByte();
    }

    public static boolean isSupported() {
        return isMultiByte();
    }

    public static boolean isReadOnlyCheckEnabled() {
        return isMultiByte();
    }

    public static boolean isTitleSeparatorEnabled() {
        return isMultiByte();
    }

    public static boolean isImeEnabled() {
        return isMultiByte();
    }

    public static boolean isBlobAllowed() {
        return isMultiByte();
    }

    public static boolean useCustomEncoding() {
        return isMultiByte();
    }

    public static boolean isJapaneseLocale() {
        return isJapanese();
    }

    public static boolean isUtf8() {
        return "UTF-8".equalsIgnoreCase(encoding);
    }

    public static String getCharset() {
        return getEncoding();
    }

    public static String getCharsetName() {
        return getEncoding();
    }

    public static String getCustomEncoding() {
        return getEncoding();
    }

    public static boolean isSingleByte(char c) {
        return isSingleWidth(c);
    }

    public static boolean isDoubleByte(char c) {
        return !isSingleWidth(c);
    }

    public static boolean isDoubleByteChar(char c) {
        return !isSingleWidth(c);
    }

    public static boolean isWideChar(char c) {
        return !isSingleWidth(c);
    }

    public static boolean isNumericSymbol(char c) {
        return isOperator(c);
    }

    public static int measure(String s) {
        return getDisplayWidth(s);
    }

    public static int measureWidth(String s) {
        return getDisplayWidth(s);
    }

    public static int getWidth(String s) {
        return getDisplayWidth(s);
    }

    public static String truncate(String s, int len) {
        return truncateWidth(s, len);
    }

    public static String truncateToWidth(String s, int len) {
        return truncateWidth(s, len);
    }

    public static String adjustToLength(String s, int width) {
        return fixWidth(s, width);
    }

    public static String adjustWidth(String s, int width) {
        return fixWidth(s, width);
    }

    public static String fitToWidth(String s, int width) {
        return fixWidth(s, width);
    }

    public static int convertOffset(String orgText, String text, int width, boolean isDefString) {
        return charsForWidth(orgText, text, width, isDefString);
    }

    public static int getMatchedLength(String text, String text2) {
        return fitLength(text, text2);
    }

    /**
     * The number of bytes of the string in the locale encoding (UTF-8 outside a multi byte locale).
     */
    public static int byteLength(String s) {
        try {
            return s.getBytes(isMultiByte() ? encoding : "UTF-8").length;
        }
        catch (UnsupportedEncodingException e) {
            return s.length();
        }
    }

    /**
     * The part of the string that starts at the given byte offset and takes at most length bytes
     * (bytes as byteLength counts them).
     */
    public static String midByBytes(String s, int start, int length) {
        String rest = s.substring(leftByBytes(s, start).length());
        return leftByBytes(rest, length);
    }

    /**
     * The longest beginning of the string whose bytes (as byteLength counts them) fit in maxBytes.
     */
    public static String leftByBytes(String s, int maxBytes) {
        int end = 0;
        while (end < s.length() && byteLength(s.substring(0, end + 1)) <= maxBytes)
            end++;
        return s.substring(0, end);
    }
}
