/*
 * Checks IntParser.tryParse, which reports success and writes the number into a Ref, and
 * JapaneseCalendar, which gives the era name and the year of era for a year and a day of that
 * year.
 */
package com.torrazo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirara.java.elemnts.Ref;

import org.junit.Test;

public class CalendarAndParserTest {

	@Test
	public void intParserReportsFailureWithZero() {
		Ref<Integer> num = new Ref<Integer>(7);
		assertTrue(IntParser.tryParse("42", num));
		assertEquals(42, num.value.intValue());
		// On failure the Ref does not keep its earlier 42 but is set to 0.
		assertFalse(IntParser.tryParse("4x", num));
		assertEquals(0, num.value.intValue());
	}

	@Test
	public void japaneseEraChangesOnItsFirstDay() {
		// Reiwa starts on day 121 of 2019; the day before is still Heisei 31
		assertEquals(31, JapaneseCalendar.getYearOfEra(2019, 120));
		assertEquals("H", JapaneseCalendar.getEraName(2019, 120, false));
		assertEquals(1, JapaneseCalendar.getYearOfEra(2019, 121));
		assertEquals("R", JapaneseCalendar.getEraName(2019, 121, false));
		assertEquals("\u4ee4\u548c", JapaneseCalendar.getEraName(2020, 1, true));
		assertEquals("?", JapaneseCalendar.getEraName(1800, 1, false));
		assertEquals(0, JapaneseCalendar.getYearOfEra(0, 1));
	}
}
