package com.torrazo.util;

/**
 * Era rows start at index 1; row 0 is the fallback for dates before Meiji or invalid input.
 */
public class JapaneseCalendar {

	/**
	 * weekdays names in Japanese
	 */
	private static String[] weekdayNames = { "   ",
		"\u65e5\u66dc\u65e5", // SUNDAY
		"\u6708\u66dc\u65e5", // MONDAY
		"\u706b\u66dc\u65e5", // TUESDAY
		"\u6c34\u66dc\u65e5", // WEDNESDAY
		"\u6728\u66dc\u65e5", // THURSDAY
		"\u91d1\u66dc\u65e5", // FRIDAY
		"\u571f\u66dc\u65e5" }; // SATURDAY

	private static String[] monthNames = {
	/* ZERO = */"",
	/* JANUARY = */" 1\u6708",
	/* FEBRUARY = */" 2\u6708",
	/* MARCH = */" 3\u6708",
	/* APRIL = */" 4\u6708",
	/* MAY = */" 5\u6708",
	/* JUNE = */" 6\u6708",
	/* JULY = */" 7\u6708",
	/* AUGUST = */" 8\u6708",
	/* SEPTEMBER = */" 9\u6708",
	/* OCTOBER = */"10\u6708",
	/* NOVEMBER = */"11\u6708",
	/* DECEMBER = */"12\u6708" };

	private static String[][] eraSymbols = {
			/* [0] - invalid/unknown era */{ "?", "?", "????" },
			/* [1] - Meiji */{ "M", "m", "\u660e\u6cbb" },
			/* [2] - Taisho */{ "T", "t", "\u5927\u6b63" },
			/* [3] - Showa */{ "S", "s", "\u662d\u548c" },
			/* [4] - Heisei */{ "H", "h", "\u5e73\u6210" },
			/* [5] - Reiwa */{ "R", "r", "\u4ee4\u548c" },
			/* [6+] - space for next eras (overwritten by loadEraTable) */
			{ "?", "?", "\uff1f\uff1f" }, { "?", "?", "\uff1f\uff1f" }, { "?", "?", "\uff1f\uff1f" } };

	// years, months and days in this table are Gregorian-based
	private static int[][] eraStartDates = { { 1, 1, 1, 1 }, // 0: initial values for index [0]
			{ 1868, 9, 8, 252 }, // 1: Meiji
			{ 1912, 6, 30, 212 }, // 2: Taisho
			{ 1926, 12, 25, 359 }, // 3: Showa
			{ 1989, 1, 8, 8 }, // 4: Heisei
			{ 2019, 5, 1, 121 }, // 5: Reiwa
			{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } }; // 6+: initial values for next eras (overwritten by loadEraTable)

	/**
	 * Counts the filled era rows; loadEraTable raises it for each era row it accepts.
	 */
	private static int eraCount = 6;

	public static String[] getWeekDayNames() {
		return weekdayNames;
	}

	/**
	 * Index 0 is blanks, so out-of-range indices map to a blank name.
	 */
	public static String getWeekDayName(int weekdayIndex) {
		if (weekdayIndex < 0 || 7 < weekdayIndex)
			weekdayIndex = 0;

		return weekdayNames[weekdayIndex];
	}

	public static String getMonthName(int monthIndex) {
		if (monthIndex < 0 || 12 < monthIndex)
			monthIndex = 0;

		return monthNames[monthIndex];
	}

	/**
	 * Example: 2019 with day 120 (before Reiwa's day 121) falls back to Heisei, giving 2019 - 1989
	 * + 1 = 31.
	 */
	public static int getYearOfEra(int year, int yearDayNumber) {
		if (1 <= year && 1 <= yearDayNumber) {
			int eraIndex = eraCount - 1;

			// Rows are ordered by start year, so the walk stops at the latest era starting at or
			// before the year.
			while (year < eraStartDates[eraIndex][0])
				eraIndex--;

			// In an era's first year, days before its start day of year belong to the previous
			// era.
			if (year == eraStartDates[eraIndex][0] && yearDayNumber < eraStartDates[eraIndex][3])
				eraIndex--;

			return year - eraStartDates[eraIndex][0] + 1;
		}

		// A year or day number below 1 yields 0.
		return 0;
	}

	public static String getEraName(int year, int yearDayNumber, boolean wantsLongEraName) {
		int eraIndex = 0;

		if (1 <= year && 1 <= yearDayNumber) {
			eraIndex = eraCount - 1;

			while (year < eraStartDates[eraIndex][0])
				eraIndex--;

			if (year == eraStartDates[eraIndex][0] && yearDayNumber < eraStartDates[eraIndex][3])
				eraIndex--;
		}

		// A year before 1868 walks down to row 0 and gets the "?" symbols.
		return (wantsLongEraName ? eraSymbols[eraIndex][2] : // wantsLongEraName - return long version of era name
				eraSymbols[eraIndex][0]);
	}

	// Returns the Gregorian (AD) year for the first year of the era that is specified
	// by the first parameter. The methods handles both 1, 2 and multi-bytes characters
	// notation, e.g. M, m, ????
	// curLen: the number of bytes per era symbol
	private static int findEraStartYear(String szEra, int curLen) {
		// Matching runs from the newest era down; row 0 is never compared.
		int eraIndex = eraCount - 1;
		
		if (curLen > 0) {
			if (curLen > 1) {
				szEra = TextWidthUtils.adjustToLength(szEra, curLen);
			}
			
			while (eraIndex > 0) {
				// One-byte era markers match the short symbol or the second symbol from the table.
				if (curLen == 1) {
					if (szEra.equals(eraSymbols[eraIndex][0]) || szEra.equals(eraSymbols[eraIndex][1]))
						break;
				} else { // multi-byte characters
					if (curLen > 1 && szEra.equals(TextWidthUtils.adjustToLength(eraSymbols[eraIndex][2], curLen)))
						break;
				}

				eraIndex--;
			}
		}
		// With no match, a blank or "?" era gives 1 and anything else 0, so callers can tell an
		// unknown symbol from a placeholder.
		if (eraIndex > 0) {
			return eraStartDates[eraIndex][0];
		} else {
			String firstChar = szEra.substring(0, 1);
			if ((firstChar.equals(" ")) || (firstChar.equals("?"))) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	// extracts the era symbol in front of the era delimiter; returns null if no delimiter is found
	private static String extractEraSymbol(String pic, String picLocal, int ePos) {
		int eOffs = 0;
		int eLen = 0;

		while (ePos + eOffs < picLocal.length()) {
			if (picLocal.charAt(ePos + eOffs) == '\u0017' || picLocal.charAt(ePos + eOffs) == '\u0018') {
				eLen = 1;
				break;
			} else if (picLocal.charAt(ePos + eOffs) == '\u0019') {
				eLen = 2;
				break;
			} else {
				// A double-byte char where the picture expects a single-byte one takes two
				// positions in picLocal, so the offset advances an extra step.
				if (ePos < pic.length() && !TextWidthUtils.isDoubleByte(pic.charAt(ePos)) && TextWidthUtils.isDoubleByte(picLocal.charAt(ePos + eOffs))) {
					// double-byte characters in the place of single-byte characters
					++eOffs;
				}
				++ePos;
			}
		}

		if (ePos + eOffs >= picLocal.length())
			return null;

		// Both results come from pic, not picLocal.
		return pic.substring(ePos, ePos + eLen);
	}

	// finds the location of the delimitator of the era keyword
	// returns the length of the delimitator, 0 if none is found
	private static int findEraDelimiter(String picLocal, int ePos) {
		int dLen = 0;

		// Delimiter codes give lengths 1, 2 and 4; findEraStartYear treats these as bytes per era
		// symbol.
		while (ePos < picLocal.length()) {
			if (picLocal.charAt(ePos) == '\u0017')
				dLen = 1;
			else if (picLocal.charAt(ePos) == '\u0018')
				dLen = 2;
			else if (picLocal.charAt(ePos) == '\u0019')
				dLen = 4;

			if (0 < dLen)
				break;

			++ePos;
		}

		return dLen;
	}

	/**
	 * Scans the picture date string for era year specification. If found, returns the base Gregorian (AD) year for the specified era; If not found, return value is 0.
	 */
	public static int parseEraYear(String pic, String picLocal) {
		// Both the symbol and a delimiter are required; either missing returns 0.
		String eraSymbol = extractEraSymbol(pic, picLocal, 0); // extract era symbol (e.g. "M", "m", "S", "s", etc)

		if (eraSymbol == null)
			return 0;

		// if no era delimiter found, return
		int delimiterLen = findEraDelimiter(picLocal, 0);
		if (delimiterLen == 0)
			return 0;

		return findEraStartYear(eraSymbol, delimiterLen);
	}

	// --------------- japanese era table ---------------------//

	// loads era table from a server-transmitted string
	// input format: "year/month/day,yearDayNumber,symbols;..." where symbols holds the short symbol, the second symbol and the long name
	public static void loadEraTable(String eraTable) {

		// Entries fill rows 6 and up by their position in the string, so an empty or rejected
		// entry still uses up a slot.
		String[] eraTableParts = eraTable.split(";");

		for (int i = 0; i < eraTableParts.length; i++) {
			if (eraTableParts[i].length() > 0) {
				String[] eraParts = eraTableParts[i].split(",");

				// Entries without exactly three non-empty comma fields, or whose date lacks three
				// non-empty parts, are skipped and eraCount stays unchanged.
				if (eraParts.length == 3 && eraParts[0].length() > 0 && eraParts[1].length() > 0 && eraParts[2].length() > 0) {
					String[] startDateParts = eraParts[0].split("/");

					if (startDateParts.length == 3 && startDateParts[0].length() > 0 && startDateParts[1].length() > 0 && startDateParts[2].length() > 0) {
						// eraParts[2] has era symbol
						eraSymbols[i + 6][0] = eraParts[2].substring(0, 1);
						eraSymbols[i + 6][1] = eraParts[2].substring(1, 2);
						eraSymbols[i + 6][2] = eraParts[2].substring(2);

						// startDateParts[0], startDateParts[1], startDateParts[2] have era's start year, month, day
						eraStartDates[i + 6][0] = Integer.parseInt(startDateParts[0]);
						eraStartDates[i + 6][1] = Integer.parseInt(startDateParts[1]);
						eraStartDates[i + 6][2] = Integer.parseInt(startDateParts[2]);

						// eraParts[1] has era's start yearDayNumber
						eraStartDates[i + 6][3] = Integer.parseInt(eraParts[1]);

						// Eras are assumed to come in start order, since the lookups walk down
						// from the last filled row.
						++eraCount;
					}
				}
			}
		}
	}
}
