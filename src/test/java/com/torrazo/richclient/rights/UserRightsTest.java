package com.torrazo.richclient.rights;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserRightsTest {
	/** a right is checked by the bit its (row, col) entry maps to, not by the highest granted bit */
	@Test
	public void aRightIsCheckedByTheBitItsEntryMapsTo() {
		UserRights rights = new UserRights();
		rights.parse("0,0;0,1,1;0,2,0");
		assertTrue(rights.checkRight(0, 2));
		assertFalse(rights.checkRight(0, 1));
		// no entry: not granted
		assertFalse(rights.checkRight(0, 3));
	}

	/** a right's number in its row is not bounded by the number of entries */
	@Test
	public void aRightWhoseNumberExceedsTheNumberOfEntriesIsChecked() {
		UserRights rights = new UserRights();
		rights.parse("0,3;0,5,3");
		assertTrue(rights.checkRight(0, 5));
	}

	/** the rights of an older server's list (a right by its text's length) are all kept, not only the longest */
	@Test
	public void everyRightOfAnOlderServersListIsKept() {
		UserRights rights = new UserRights();
		rights.parse("0,-1,ab,abc;0,1,1;0,2,2;0,3,3");
		assertTrue(rights.checkRight(0, 1));
		assertTrue(rights.checkRight(0, 2));
		assertTrue(rights.checkRight(0, 3));
	}
}
