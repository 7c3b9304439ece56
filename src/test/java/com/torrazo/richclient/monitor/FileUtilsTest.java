/*
 * Checks that FileUtils.splitParentAndName splits a backslash path at its last separator and hands
 * the parent and the name back through two Ref holders.
 */
package com.torrazo.richclient.monitor;

import static org.junit.Assert.assertEquals;

import com.prirara.java.elemnts.Ref;

import org.junit.Test;

public class FileUtilsTest {

	@Test
	public void aPathIsSplitIntoItsParentAndName() {
		Ref<String> parent = new Ref<String>(null);
		Ref<String> name = new Ref<String>(null);
		FileUtils.splitParentAndName("data\\in\\orders.txt", parent, name);
		assertEquals("data\\in", parent.value);
		assertEquals("orders.txt", name.value);
	}
}
