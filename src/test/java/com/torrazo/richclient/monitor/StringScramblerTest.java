/*
 * Tests StringScrambler round trips. A scrambled string ends in '_' and is two characters longer
 * than its input. Unscrambling all but the last character gives back the input, and every text is
 * checked over twenty scrambles.
 */
package com.torrazo.richclient.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class StringScramblerTest {

	@Test
	public void unscrambleGivesBackTheOriginal() {
		String[] texts = { "a", "RICHCLIENT=INITIAL&CTX=1234", "<xml a=\"1\">some longer text for more passes</xml>" };
		for (String text : texts) {
			for (int i = 0; i < 20; i++) {
				String scrambled = StringScrambler.scramble(text);
				assertEquals('_', scrambled.charAt(scrambled.length() - 1));
				// The end index leaves out the trailing '_' marker.
				assertEquals(text, StringScrambler.unscramble(scrambled, 0, scrambled.length() - 1));
			}
		}
	}

	@Test
	public void scrambleReordersTheCharacters() {
		String text = "0123456789abcdefghijklmnopqrstuvwxyz";
		String scrambled = StringScrambler.scramble(text);
		assertEquals(text.length() + 2, scrambled.length());
		// One character is stripped from each end before the comparison, so only the reordering is
		// tested.
		assertNotEquals(text, scrambled.substring(1, scrambled.length() - 1));
	}
}
