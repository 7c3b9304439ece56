/*
 * Checks how UserRights parses a rights list and then answers checkRight for a component and a
 * right index.
 */
package com.torrazo.richclient.rights;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserRightsTest {
	/** a right's index is bounded by the number of rights, not by the highest granted bit */
	@Test
	public void aRightIsCheckedByItsIndexUpToTheNumberOfRights() {
		UserRights rights = new UserRights();
		// Right 0 is granted, and in component 0 index 1 maps to right 1 and index 2 to right 0.
		// So index 2 passes, index 1 fails, and index 3, which nothing maps, fails too.
		rights.parse("0,0;0,1,1;0,2,0");
		assertTrue(rights.checkRight(0, 2));
		assertFalse(rights.checkRight(0, 1));
		assertFalse(rights.checkRight(0, 3));
	}

	/** the rights of an older server's list (a right by its text's length) are all kept, not only the longest */
	@Test
	public void everyRightOfAnOlderServersListIsKept() {
		UserRights rights = new UserRights();
		// The first group is the older form, -1 followed by texts. Even so, each of indexes 1, 2
		// and 3 must pass.
		rights.parse("0,-1,ab,abc;0,1,1;0,2,2;0,3,3");
		assertTrue(rights.checkRight(0, 1));
		assertTrue(rights.checkRight(0, 2));
		assertTrue(rights.checkRight(0, 3));
	}
}
