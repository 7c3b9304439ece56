/*
 * Every public entry funnels into toDisplay or toInternal, which switch on the picture's type and
 * hand each type to its own pair of helpers. Alpha, date and time helpers walk the picture's mask
 * in runs of one repeated cell code, copying or skipping literal positions so text and mask stay
 * aligned by index. Dates pass through day numbers: toOrdinal builds one from year, month and day,
 * and computeDateFields splits one back. Month and weekday names come from message strings on each
 * use. One shared instance, from getInstance, carries the only mutable state, padChar.
 */
package com.torrazo.unipaas.management.gui;

import com.torrazo.unipaas.Log;
import com.torrazo.unipaas.gui.Rect2;
import com.torrazo.unipaas.management.data.PackedDecimal;
import com.torrazo.util.DataTypes.FieldType;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.StringPadCache;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Converts values between their internal form and the text shown by a picture (mask).
 * Internal forms: alpha and unicode are the text itself; numeric, date and time are the hex of a
 * PackedDecimal (a date is the day number counted from 0001-01-01 = 1, 0 being the empty date; a
 * time is the seconds since midnight); logical is "1" or "0".
 * The "toDisplay" entries (formatValue with a boolean, format, formatValueWithFlags, formatDate)
 * take an internal value; the "toInternal" entries (formatValue with a pad char, formatValueWithPad,
 * formatNumberText, normalizeText) take the text a user or the server gave.
 */
public class FieldFormatter {
    /** What parseDateDigits and the date parsers return for text that is no date. */
    public static final int BAD_DATE = 1000000000;

    /** Mask cell codes that Picture emits for dates and times. */
    private static final int M_YEAR2 = 5, M_YEAR4 = 6, M_MONTH = 7, M_MONTH_NAME = 8, M_DAY = 9,
            M_DAY_OF_YEAR = 10, M_DAY_OF_YEAR4 = 11, M_WEEKDAY = 12, M_WEEKDAY_NAME = 13,
            M_HOUR = 14, M_MINUTE = 15, M_SECOND = 16, M_AMPM = 17;
    /** Mask cell codes of alpha pictures. */
    private static final int M_UPPER = 2, M_LOWER = 3, M_DIGIT = 4;

    /**
     * Days before the first of each month in a common year; callers add one for months after
     * February in a leap year.
     */
    private static final int[] DAYS_BEFORE_MONTH = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };

    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static FieldFormatter instance;

    /** The separator of date parts where a picture gives none of its own. */
    private char padChar = '/';

    /**
     * The parts of a date.
     */
    public static class DateParts {
        public int year;
        public int month;
        public int day;
        /** 1 = Sunday ... 7 = Saturday */
        public int dayOfWeek;
        public int dayOfYear;
    }

    /**
     * Synchronized so two threads calling first at the same time cannot each create an instance.
     */
    public static synchronized FieldFormatter getInstance() {
        if (instance == null)
            instance = new FieldFormatter();
        return instance;
    }

    public char getPadChar() {
        return padChar;
    }

    /**
     * The instance is shared, so a new separator applies to every caller.
     */
    public void setPadChar(char padChar) {
        this.padChar = padChar;
    }

    // ------------------------------------------------------------------ static helpers

    /**
     * @return true for a logical value that is set ("1", char 1, "T", "Y", "true")
     */
    public static boolean isTrue(String value) {
        if (value == null || value.length() == 0)
            return false;
        char c = value.charAt(0);
        // Only the first char counts, so "yes" and "true" are set; char code 1 counts as well as
        // the digit '1'.
        return c == '1' || c == 1 || c == 'T' || c == 't' || c == 'Y' || c == 'y';
    }

    /**
     * A value of the type filled with the char up to the length (the lowest or highest value of
     * a range): the text padded with the fill char.
     */
    public static StringBuilder createValue(String value, FieldType type, char fill, int length) {
        StringBuilder sb = new StringBuilder(value == null ? "" : value);
        // A numeric, date or time value is never cut or padded; the fill builds a value only when
        // none is given.
        if (type == FieldType.NUMERIC || type == FieldType.DATE || type == FieldType.TIME) {
            // Numbers are kept whole: the fill only stands in for a missing value.
            if (sb.length() == 0)
                while (sb.length() < length)
                    sb.append(fill);
            return sb;
        }
        // Other types are cut to the length (when it is positive) and padded, e.g. "ab", fill 'z',
        // length 4 gives "abzz".
        if (sb.length() > length && length > 0)
            sb.setLength(length);
        while (sb.length() < length)
            sb.append(fill);
        return sb;
    }

    /**
     * Reads "x,y,width,height" into a rectangle; missing parts stay 0.
     */
    public static Rect2 parseBounds(String value) {
        Rect2 r = new Rect2();
        if (value == null)
            return r;
        String[] parts = value.split(",");
        int[] v = new int[4];
        // Only the first four parts are read; "10, 20.6" gives 10, 21, 0, 0, and a part that is no
        // number becomes 0.
        for (int i = 0; i < parts.length && i < 4; i++) {
            try {
                v[i] = (int) Math.round(Double.parseDouble(parts[i].trim()));
            } catch (NumberFormatException e) {
                v[i] = 0;
            }
        }
        r.set(v[0], v[1], v[2], v[3]);
        return r;
    }

    // ------------------------------------------------------------------ internal -> display

    public String formatValue(String value, String range, Picture pic, int compIdx, boolean flag) {
        // All the display entries end in toDisplay, so they give the same text for the same value
        // and picture.
        return toDisplay(value, range, pic);
    }

    public String format(String value, String range, Picture pic, boolean isCombo, int compIdx, boolean isPrimary) {
        return toDisplay(value, range, pic);
    }

    public String format(String value, String range, Picture pic, int compIdx, boolean flag) {
        return toDisplay(value, range, pic);
    }

    public String formatValueWithFlags(String value, String range, Picture pic, boolean isCombo, int compIdx,
                                       boolean isPrimary) {
        return toDisplay(value, range, pic);
    }

    public String formatDate(String value, Picture pic, int compIdx, boolean flag) {
        // The value is read as a day number whatever type the picture has.
        return formatDateText(toInt(value), pic);
    }

    private String toDisplay(String value, String range, Picture pic) {
        if (value == null)
            value = "";
        // Without a picture the value is returned as given.
        if (pic == null)
            return value;
        switch (pic.getType()) {
            case NUMERIC: {
                String v = value.trim();
                // Empty text, internal hex and plain decimals such as "-12" or ".5" are read as
                // numbers; any other text is taken as typed under the picture and parsed by
                // PackedDecimal with it.
                if (v.length() == 0 || isHex(v) || v.matches("-?\\d+") || v.matches("-?\\d*\\.\\d+"))
                    return numberOf(v).formatDisplay(pic);
                // text as a user typed it under the picture
                return new PackedDecimal(v, pic, pic.getCurrentLength()).formatDisplay(pic);
            }
            case DATE:
                // The internal hex of a date holds its day number, so toInt recovers it.
                return formatDateText(toInt(value), pic);
            case TIME:
                return formatTimeText(toInt(value), pic);
            case BOOLEAN:
                return formatLogical(isTrue(value), pic);
            case ALPHA:
            case UNICODE:
                return formatAlpha(value, pic);
            default:
                return value;
        }
    }

    // ------------------------------------------------------------------ display -> internal

    public String formatValue(String text, String range, Picture pic, int compIdx, char padChar) {
        // All the internal entries end in toInternal; the range argument plays no part in the
        // result.
        return toInternal(text, pic, padChar);
    }

    public String formatValueWithPad(String text, String range, Picture pic, int taskIsn, char padChar) {
        return toInternal(text, pic, padChar);
    }

    public String formatNumberText(String text, Picture pic, int compIdx) {
        // These two pad alpha text with blanks.
        return toInternal(text, pic, ' ');
    }

    public String normalizeText(String text, Picture pic, int compIdx) {
        return toInternal(text, pic, ' ');
    }

    private String toInternal(String text, Picture pic, char pad) {
        if (text == null)
            text = "";
        if (pic == null)
            return text;
        switch (pic.getType()) {
            case NUMERIC: {
                String t = text.trim();
                // Empty text becomes the hex of zero, not an empty value.
                if (t.length() == 0)
                    return intToHex(0);
                if (t.matches("-?\\d+") || t.matches("-?\\d*\\.\\d+"))
                    return numberOf(t).toHex();
                return new PackedDecimal(t, pic, pic.getCurrentLength()).toHex();
            }
            case DATE: {
                int d = parseDateString(text, pic, 0);
                // Text that is no date is stored as 0, the empty date, so it clears the field.
                return intToHex(d == BAD_DATE ? 0 : d);
            }
            case TIME:
                return intToHex(parseTimeText(text, pic.getMask()));
            case BOOLEAN:
                return parseLogical(text, pic) ? "1" : "0";
            case ALPHA:
            case UNICODE:
                // pad fills positions the text does not reach.
                return unformatAlpha(text, pic, pad);
            default:
                return text;
        }
    }

    // ------------------------------------------------------------------ numbers

    private static boolean isHex(String value) {
        int n = value.length();
        // Only an even length of 16 or more hex digits counts as the internal form, so short digit
        // strings such as "123" are read as decimals.
        if (n < 16 || (n & 1) != 0)
            return false;
        for (int i = 0; i < n; i++) {
            if (Character.digit(value.charAt(i), 16) < 0)
                return false;
        }
        return true;
    }

    /** The number an internal (hex) or plain decimal text stands for. */
    private static PackedDecimal numberOf(String value) {
        String v = value.trim();
        if (isHex(v))
            return new PackedDecimal(v);
        PackedDecimal pd = new PackedDecimal();
        if (v.length() == 0) {
            pd.setZero();
            return pd;
        }
        try {
            // Up to nine digits always fit an int; longer or fractional text goes through double,
            // and text that is no number becomes zero.
            if (v.matches("-?\\d{1,9}")) {
                pd.setInt(Integer.parseInt(v));
                return pd;
            }
            return PackedDecimal.fromDouble(Double.parseDouble(v));
        } catch (NumberFormatException e) {
            pd.setZero();
            return pd;
        }
    }

    /** The whole number of an internal value; a number in its integer form (PackedDecimal.isNaN) is one too. */
    private static int toInt(String value) {
        if (value == null || value.trim().length() == 0)
            return 0;
        PackedDecimal pd = numberOf(value);
        // A null number reads as 0.
        return pd.isNull() ? 0 : pd.toInteger();
    }

    private static String intToHex(int value) {
        PackedDecimal pd = new PackedDecimal();
        pd.setInt(value);
        return pd.toHex();
    }

    // ------------------------------------------------------------------ alpha

    private static String formatAlpha(String value, Picture pic) {
        String mask = pic.getMask();
        if (mask == null || mask.length() == 0)
            return value;
        StringBuilder sb = new StringBuilder(mask.length());
        int v = 0;
        // Literal positions copy the mask char and take nothing from the value; each other
        // position takes the next value char, e.g. a cell, cell, cell, literal '-', cell, cell,
        // cell mask and "abcdef" give "abc-def".
        for (int i = 0; i < mask.length(); i++) {
            char m = mask.charAt(i);
            if (pic.isLiteral(i)) {
                sb.append(m);
                continue;
            }
            // A short value is padded with blanks.
            char c = v < value.length() ? value.charAt(v++) : ' ';
            if (m == M_UPPER)
                c = Character.toUpperCase(c);
            else if (m == M_LOWER)
                c = Character.toLowerCase(c);
            sb.append(c);
        }
        return sb.toString();
    }

    private static String unformatAlpha(String text, Picture pic, char pad) {
        String mask = pic.getMask();
        if (mask == null || mask.length() == 0)
            return text;
        StringBuilder sb = new StringBuilder(mask.length());
        for (int i = 0; i < mask.length(); i++) {
            if (pic.isLiteral(i))
                continue;
            char m = mask.charAt(i);
            // The text is read at the mask's own index because the displayed text carries the
            // literals there, so "abc-def" under the mask above gives back "abcdef".
            char c = i < text.length() ? text.charAt(i) : (pad == 0 ? ' ' : pad);
            if (m == M_UPPER)
                c = Character.toUpperCase(c);
            else if (m == M_LOWER)
                c = Character.toLowerCase(c);
            else if (m == M_DIGIT && !Character.isDigit(c))
                c = ' ';
            sb.append(c);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ logical

    private static String[] logicalTexts(Picture pic) {
        String p = pic.getPicture();
        if (p != null) {
            // A picture "Yes,No" gives "Yes" and "No"; with no comma, or a comma first, "True" and
            // "False" are used.
            int comma = p.indexOf(',');
            if (comma > 0)
                return new String[] { p.substring(0, comma), p.substring(comma + 1) };
        }
        return new String[] { "True", "False" };
    }

    private static String formatLogical(boolean value, Picture pic) {
        String[] texts = logicalTexts(pic);
        return value ? texts[0] : texts[1];
    }

    private static boolean parseLogical(String text, Picture pic) {
        String t = text.trim();
        if (t.length() == 0)
            return false;
        String[] texts = logicalTexts(pic);
        if (t.equalsIgnoreCase(texts[0].trim()))
            return true;
        if (t.equalsIgnoreCase(texts[1].trim()))
            return false;
        // Text matching neither label is read by its first char, as isTrue does.
        return isTrue(t);
    }

    // ------------------------------------------------------------------ dates

    public DateParts createDateParts() {
        return new DateParts();
    }

    private static boolean isLeap(int y) {
        return (y % 4 == 0 && y % 100 != 0) || y % 400 == 0;
    }

    private static int daysInMonth(int y, int m) {
        if (m == 2)
            return isLeap(y) ? 29 : 28;
        return (m == 4 || m == 6 || m == 9 || m == 11) ? 30 : 31;
    }

    /** @return the day number of the date (0001-01-01 = 1), BAD_DATE when there is no such day */
    public static int toOrdinal(int year, int month, int day) {
        // The date must exist: year 1 to 9999, and a day the month has, so 2001-02-29 gives
        // BAD_DATE.
        if (year < 1 || year > 9999 || month < 1 || month > 12 || day < 1 || day > daysInMonth(year, month))
            return BAD_DATE;
        int y = year - 1;
        // Days in all whole years before the year, leap days included; for 2000-03-01, y = 1999
        // gives 729635 + 499 - 19 + 4 = 730119.
        int days = y * 365 + y / 4 - y / 100 + y / 400;
        // For March of the leap year 2000 this adds 59 + 1, and the day then makes 730180.
        days += DAYS_BEFORE_MONTH[month - 1] + (month > 2 && isLeap(year) ? 1 : 0);
        return days + day;
    }

    /**
     * Fills the parts of the date with the day number (0 leaves them all 0).
     */
    public void computeDateFields(DateParts dp, int ordinal, boolean withWeekday, int compIdx) {
        // 0 and BAD_DATE and above leave every part 0, which formatDateText prints as zeros or
        // blanks.
        if (ordinal <= 0 || ordinal >= BAD_DATE) {
            dp.year = dp.month = dp.day = dp.dayOfWeek = dp.dayOfYear = 0;
            return;
        }
        int n = ordinal - 1;
        // n is split into whole 400-year cycles of 146097 days, then 100-year, 4-year and
        // single-year pieces.
        int n400 = n / 146097;
        n %= 146097;
        // The cap keeps the last day of a 400-year cycle (n = 146096) in the fourth century
        // instead of starting a fifth.
        int n100 = Math.min(n / 36524, 3);
        n -= n100 * 36524;
        int n4 = n / 1461;
        n %= 1461;
        // Likewise day 1460 of a 4-year piece is the 366th day of its leap year, not the first day
        // of a fifth year.
        int n1 = Math.min(n / 365, 3);
        n -= n1 * 365;
        int year = n400 * 400 + n100 * 100 + n4 * 4 + n1 + 1;
        int dayOfYear = n + 1;
        int month = 1;
        // Month is the first whose end reaches the day of year: day 60 stops at February in a leap
        // year (day 29) but passes to March in a common year (day 1).
        while (month < 12 && dayOfYear > DAYS_BEFORE_MONTH[month] + (month >= 2 && isLeap(year) ? 1 : 0))
            month++;
        int day = dayOfYear - DAYS_BEFORE_MONTH[month - 1] - (month > 2 && isLeap(year) ? 1 : 0);
        dp.year = year;
        dp.month = month;
        dp.day = day;
        dp.dayOfYear = dayOfYear;
        // Day number 1 gives 2, and each next day one more, wrapping 7 to 1.
        dp.dayOfWeek = withWeekday ? (ordinal % 7) + 1 : 0;
    }

    private static String[] monthNames() {
        // The name lists are indexed by month or weekday number, from 1.
        return StringPadCache.getMonthNames(Log.getMessageString(ErrorCodes.MONTHS_NAMES));
    }

    private static String[] dayNames() {
        return StringPadCache.getDayNames(Log.getMessageString(ErrorCodes.DAYS_NAMES));
    }

    private static String fit(String s, int len) {
        // Trims, then cuts or pads with blanks to exactly len chars.
        StringBuilder sb = new StringBuilder(s == null ? "" : s.trim());
        if (sb.length() > len)
            sb.setLength(len);
        while (sb.length() < len)
            sb.append(' ');
        return sb.toString();
    }

    private static String digits(int value, int len) {
        // Keeps the last len digits and drops the sign: 2024 at 2 gives "24", 5 at 2 gives "05".
        String s = Integer.toString(Math.abs(value));
        if (s.length() > len)
            return s.substring(s.length() - len);
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < len; i++)
            sb.append('0');
        return sb.append(s).toString();
    }

    private String formatDateText(int ordinal, Picture pic) {
        String mask = pic.getMask();
        DateParts dp = new DateParts();
        computeDateFields(dp, ordinal, true, 0);
        // An empty date prints its year as zeros; its other number parts are already 0 from
        // computeDateFields.
        boolean empty = ordinal <= 0 || ordinal >= BAD_DATE;
        StringBuilder sb = new StringBuilder(mask.length());
        int i = 0;
        while (i < mask.length()) {
            char m = mask.charAt(i);
            int run = 1;
            // run counts how many cells repeat the same code, which sets the field width.
            while (i + run < mask.length() && mask.charAt(i + run) == m)
                run++;
            // A literal moves on one char, so every char of a run of equal literals is copied.
            if (pic.isLiteral(i)) {
                sb.append(m);
                i++;
                continue;
            }
            switch (m) {
                case M_YEAR2:
                case M_YEAR4:
                    sb.append(empty ? digits(0, run) : digits(dp.year, run));
                    break;
                case M_MONTH:
                    sb.append(digits(dp.month, run));
                    break;
                case M_MONTH_NAME:
                    sb.append(empty ? fit("", run) : fit(monthNames()[dp.month], run));
                    break;
                case M_DAY:
                    sb.append(digits(dp.day, run));
                    break;
                case M_DAY_OF_YEAR:
                case M_DAY_OF_YEAR4:
                    sb.append(digits(dp.dayOfYear, run));
                    break;
                case M_WEEKDAY:
                    sb.append(digits(dp.dayOfWeek, run));
                    break;
                case M_WEEKDAY_NAME:
                    sb.append(empty ? fit("", run) : fit(dayNames()[dp.dayOfWeek], run));
                    break;
                default:
                    // An unknown code writes blanks for its run so later fields keep their
                    // positions.
                    for (int k = 0; k < run; k++)
                        sb.append(' ');
                    break;
            }
            i += run;
        }
        return sb.toString();
    }

    private static int parseDigitsAt(String text, int start, int len) {
        int value = 0;
        boolean any = false;
        // Blanks are skipped and digits past the text's end are missing: " 7" gives 7, "  " gives
        // 0, "7a" gives -1.
        for (int k = start; k < start + len && k < text.length(); k++) {
            char c = text.charAt(k);
            if (c >= '0' && c <= '9') {
                value = value * 10 + (c - '0');
                any = true;
            } else if (c != ' ') {
                return -1;
            }
        }
        return any ? value : 0;
    }

    private static int findName(String[] names, String text) {
        String t = text.trim().toLowerCase();
        if (t.length() == 0)
            return 0;
        // Entry 0 is never matched; a name and the text match when either starts with the other,
        // so "jan" finds January, empty text gives 0 and no match gives -1.
        for (int i = 1; i < names.length; i++) {
            String n = names[i] == null ? "" : names[i].trim().toLowerCase();
            if (n.length() > 0 && (n.startsWith(t) || t.startsWith(n)))
                return i;
        }
        return -1;
    }

    /**
     * Reads a date shown by the mask.
     *
     * @return the day number, 0 for an empty date, BAD_DATE for text that is no date
     */
    private int parseDateText(String text, String mask, Picture pic) {
        int year = 0, month = 0, day = 0, dayOfYear = 0;
        boolean twoDigitYear = false;
        boolean allEmpty = true;
        int i = 0;
        while (i < mask.length()) {
            char m = mask.charAt(i);
            int run = 1;
            while (i + run < mask.length() && mask.charAt(i + run) == m)
                run++;
            // Codes below 32 are field cells; any printable char is a literal, and a literal moves
            // on one char.
            if (m >= 32 || (pic != null && pic.isLiteral(i))) {
                i++;
                continue;
            }
            // The text at the field's place, used for names and for telling an empty date.
            String part = i < text.length() ? text.substring(i, Math.min(text.length(), i + run)) : "";
            int v;
            switch (m) {
                case M_YEAR2:
                case M_YEAR4:
                    v = parseDigitsAt(text, i, run);
                    if (v < 0)
                        return BAD_DATE;
                    year = v;
                    twoDigitYear = m == M_YEAR2;
                    break;
                case M_MONTH:
                    v = parseDigitsAt(text, i, run);
                    if (v < 0)
                        return BAD_DATE;
                    month = v;
                    break;
                case M_MONTH_NAME:
                    v = findName(monthNames(), part);
                    if (v < 0)
                        return BAD_DATE;
                    month = v;
                    break;
                case M_DAY:
                    v = parseDigitsAt(text, i, run);
                    if (v < 0)
                        return BAD_DATE;
                    day = v;
                    break;
                case M_DAY_OF_YEAR:
                case M_DAY_OF_YEAR4:
                    v = parseDigitsAt(text, i, run);
                    if (v < 0)
                        return BAD_DATE;
                    dayOfYear = v;
                    break;
                default:
                    v = 0;
                    break;
            }
            // A field that is blank or all zeros, or a weekday, does not count as given, so
            // "00/00/0000" is the empty date 0.
            if (part.trim().length() > 0 && (m == M_WEEKDAY || m == M_WEEKDAY_NAME ? false : true)
                    && !part.trim().matches("0+"))
                allEmpty = false;
            i += run;
        }
        if (allEmpty)
            return 0;
        // Two-digit years below 50 go to the 2000s and the rest to the 1900s: 49 gives 2049, 50
        // gives 1950.
        if (twoDigitYear)
            year += year < 50 ? 2000 : 1900;
        // A date with no year takes the current year.
        if (year == 0)
            year = Calendar.getInstance().get(Calendar.YEAR);
        // The day of the year is used only when neither month nor day was given; 60 in 2001 gives
        // 2001-03-01.
        if (dayOfYear > 0 && month == 0 && day == 0) {
            int first = toOrdinal(year, 1, 1);
            if (first == BAD_DATE || dayOfYear > (isLeap(year) ? 366 : 365))
                return BAD_DATE;
            return first + dayOfYear - 1;
        }
        // toOrdinal rejects a missing month or day and days the month lacks, e.g. 31 February.
        return toOrdinal(year, month, day);
    }

    /**
     * @return the day number of the date text under the picture (0 empty, BAD_DATE bad)
     */
    public int parseDateString(String date, Picture picture, int compIdx) {
        // A null text or picture is the empty date 0, not BAD_DATE.
        if (date == null || picture == null)
            return 0;
        return parseDateText(date, picture.getMask(), picture);
    }

    /**
     * @return the day number of the date text under the mask (the picture's buffer text)
     */
    public int parseDateString(String date, String mask, int compIdx) {
        if (date == null || mask == null)
            return 0;
        // Without a picture only the printable-char test marks literals.
        return parseDateText(date, mask, null);
    }

    /**
     * Reads the first len chars of the buffer as a date under the mask.
     *
     * @return the day number, BAD_DATE for a bad date
     */
    public int parseDateDigits(char[] buffer, int len, Picture pic, char[] mask, int compIdx) {
        // len is clipped to the buffer, so a longer len reads only what is there.
        String text = new String(buffer, 0, Math.min(len, buffer.length));
        return parseDateText(text, new String(mask), pic);
    }

    // ------------------------------------------------------------------ times

    private String formatTimeText(int seconds, Picture pic) {
        String mask = pic.getMask();
        // An AM/PM cell anywhere in the mask shows hours on a 12-hour clock.
        boolean ampm = mask.indexOf((char) M_AMPM) >= 0;
        // Seconds of a day or more wrap, since hours are taken modulo 24.
        int h = (seconds / 3600) % 24, mi = (seconds / 60) % 60, s = seconds % 60;
        StringBuilder sb = new StringBuilder(mask.length());
        int i = 0;
        while (i < mask.length()) {
            char m = mask.charAt(i);
            int run = 1;
            while (i + run < mask.length() && mask.charAt(i + run) == m)
                run++;
            if (pic.isLiteral(i)) {
                sb.append(m);
                i++;
                continue;
            }
            switch (m) {
                case M_HOUR:
                    // Hour 0 shows as 12 and hour 13 as 1.
                    sb.append(digits(ampm ? ((h + 11) % 12) + 1 : h, run));
                    break;
                case M_MINUTE:
                    sb.append(digits(mi, run));
                    break;
                case M_SECOND:
                    sb.append(digits(s, run));
                    break;
                case M_AMPM:
                    sb.append(fit(h < 12 ? "AM" : "PM", run));
                    break;
                default:
                    for (int k = 0; k < run; k++)
                        sb.append(' ');
                    break;
            }
            i += run;
        }
        return sb.toString();
    }

    private static int parseTimeText(String text, String mask) {
        int h = 0, mi = 0, s = 0;
        Boolean pm = null;
        int i = 0;
        while (i < mask.length()) {
            char m = mask.charAt(i);
            int run = 1;
            while (i + run < mask.length() && mask.charAt(i + run) == m)
                run++;
            if (m >= 32) {
                i++;
                continue;
            }
            // A field holding other than digits and blanks gives -1, which the cases below read as
            // 0.
            int v = parseDigitsAt(text, i, run);
            switch (m) {
                case M_HOUR:
                    h = Math.max(v, 0);
                    break;
                case M_MINUTE:
                    mi = Math.max(v, 0);
                    break;
                case M_SECOND:
                    s = Math.max(v, 0);
                    break;
                case M_AMPM: {
                    String part = i < text.length() ? text.substring(i, Math.min(text.length(), i + run)) : "";
                    // Only a part starting with P means PM; any other text, even blank, means AM.
                    pm = part.trim().toUpperCase().startsWith("P");
                    break;
                }
                default:
                    break;
            }
            i += run;
        }
        if (pm != null) {
            // With AM/PM, 12 AM becomes hour 0 and 1 PM hour 13.
            h = h % 12;
            if (pm)
                h += 12;
        }
        // Minutes and seconds above 59 are cut to 59: 13:05:09 gives (13 * 60 + 5) * 60 + 9 =
        // 47109.
        return ((h % 24) * 60 + Math.min(mi, 59)) * 60 + Math.min(s, 59);
    }

    // ------------------------------------------------------------------ parsing by pattern

    /**
     * Reads a date or time text under the mask.
     *
     * @return the day number or the seconds since midnight
     */
    public int parseWithPattern(String text, Picture pic, String mask, int compIdx) {
        if (text == null)
            return 0;
        // Only a time picture reads as a time; any other picture, or none, reads as a date.
        if (pic != null && pic.getType() == FieldType.TIME)
            return parseTimeText(text, mask);
        return parseDateText(text, mask, pic);
    }

    /**
     * @return the number a text under the picture stands for (day number, seconds, or the whole
     *         part of a number)
     */
    public int parseToNumber(String text, Picture pic, boolean flag) {
        if (text == null || pic == null)
            return 0;
        switch (pic.getType()) {
            case DATE:
                return parseDateText(text, pic.getMask(), pic);
            case TIME:
                return parseTimeText(text, pic.getMask());
            default:
                // Other types become their internal value first, then its whole number.
                return toInt(toInternal(text, pic, ' '));
        }
    }

    // ------------------------------------------------------------------ choice lists

    private static String norm(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }

    /**
     * @return the single listed value that starts with the value, or null when none or several do
     */
    public String findPrefix(ArrayList<String> values, String value) {
        if (values == null || value == null || value.trim().length() == 0)
            return null;
        String v = norm(value);
        String found = null;
        // An equal value wins at once; two prefix matches give null, so "ab" in [abc, abd, ab] is
        // null before ab is reached, which findBestMatch avoids by checking equality first.
        for (String item : values) {
            String n = norm(item);
            if (n.equals(v))
                return item;
            if (n.startsWith(v)) {
                if (found != null)
                    return null;
                found = item;
            }
        }
        return found;
    }

    /**
     * @return the value when it lies in one of the ranges (pairs from, to), otherwise null
     */
    public String findInRange(ArrayList<String> ranges, String value) {
        if (ranges == null || value == null)
            return null;
        String v = value.trim();
        // Entries are taken as inclusive from-to pairs; a last unpaired entry is skipped.
        for (int j = 0; j + 1 < ranges.size(); j += 2) {
            String from = ranges.get(j).trim();
            String to = ranges.get(j + 1).trim();
            // The value is returned as given, not trimmed.
            if (compare(v, from) >= 0 && compare(v, to) <= 0)
                return value;
        }
        return null;
    }

    /**
     * @return the listed value equal to the value (ignoring case and blanks), else the single one
     *         it starts, else null
     */
    public String findBestMatch(ArrayList<String> values, String value) {
        if (values == null || value == null)
            return null;
        String v = norm(value);
        for (String item : values)
            if (norm(item).equals(v))
                return item;
        return findPrefix(values, value);
    }

    private static int compare(String a, String b) {
        try {
            // Two numbers compare by value, so "9" is below "10"; otherwise the texts compare
            // ignoring case, where "10" is below "9".
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }
}
