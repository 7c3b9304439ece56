package com.torrazo.unipaas.management.data;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class DcValuesTest {

	@Test
	public void eachCommaSeparatedValueKeepsItsOwnPartialMatch() {
		DcValues dc = new DcValues(false, false);
		dc.setTexts(new String[] { "Apple", "Banana" });
		// "Appl" matches four characters of Apple, "Ba" only two of Banana
		assertArrayEquals(new int[] { 0, 1 }, dc.findIndexes("Appl,Ba", false, false, null, null, true));
	}
}
