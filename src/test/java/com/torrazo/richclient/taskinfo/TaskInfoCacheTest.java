/*
 * Loads a repository's task-definition list into the TaskInfoCache in local mode, then checks URL
 * lookup, execution rights and the command a UrlTask builds. Each taskDefinitionId is paired with
 * the taskinfo that follows it. The cached task files and the rights list are set up before load,
 * and the mode goes back to uninitialized after each test.
 */
package com.torrazo.richclient.taskinfo;

import static org.junit.Assert.*;

import com.torrazo.http.Loopback;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.cache.EncryptedCache;
import com.torrazo.richclient.task.UrlTask;
import com.torrazo.unipaas.management.task.TaskId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/**
 * The task information of the repository and the execution right of each program: a program
 * runs only when the user has its right; a program without its own right index needs the right
 * of its component's root program.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Loopback.App.class)
public class TaskInfoCacheTest {

	/**
	 * Program 1 needs right index 3, program 2 needs index 2 and has a default tag list, and
	 * program 3 has no right index at all.
	 */
	static final String IDS = "<taskDefinitionIds>"
			+ "<taskDefinitionId ctl_idx=\"1\" programIsn=\"1\" isPrg=\"1\"/><taskinfo taskURL=\"p1.xml\" executionRightIdx=\"3\"/>"
			+ "<taskDefinitionId ctl_idx=\"1\" programIsn=\"2\" isPrg=\"1\"/><taskinfo taskURL=\"p2.xml\" defaultTagList=\"a\" executionRightIdx=\"2\"/>"
			+ "<taskDefinitionId ctl_idx=\"1\" programIsn=\"3\" isPrg=\"1\"/><taskinfo taskURL=\"p3.xml\"/>"
			+ "</taskDefinitionIds>";

	@Test
	public void aProgramWithoutItsRightIsRefused() {
		ClientLauncher.setMode(ClientLauncher.ClientMode.LOCAL);
		for (String url : new String[] { "p1.xml", "p2.xml", "p3.xml" })
			EncryptedCache.getInstance().writeEntry(url, new byte[] { '<', '/', '>' }, null);
		// right 5 granted; in component 1, right index 2 is right 5 and index 3 is right 4
		ClientContext.current().getExecutionRights().parse("0,5;1,2,5;1,3,4");
		TaskInfoCache cache = ClientContext.current().getDataCache().getTaskInfoCache();
		cache.load(IDS.getBytes(StandardCharsets.UTF_8));

		// The three ids differ only in their second argument, which matches programIsn 1 to 3
		// under ctl_idx 1.
		TaskId p1 = new TaskId(1, 1, 0, true);
		TaskId p2 = new TaskId(1, 2, 0, true);
		TaskId p3 = new TaskId(1, 3, 0, true);
		assertEquals("p3.xml", cache.getUrl(p3));
		// Index 3 maps to right 4, which is not granted, so p1 is refused. p2's index 2 maps to
		// the granted right 5, so p2 runs.
		assertFalse(cache.checkExecutionRight(p1));
		assertTrue(cache.checkExecutionRight(p2));
		// without a right of its own, the root program's
		assertFalse(cache.checkExecutionRight(p3));
		assertTrue(cache.checkExecutionRight(new TaskId(1, 3, 4, false)));

		UrlTask task = new UrlTask(p2);
		task.execute();
		// The command gives the cached URL as xmlId and p2's defaultTagList as tagList.
		assertEquals("<taskURL xmlId=\"p2.xml\" tagList=\"a\"></taskURL>", task.getCommand());
	}

	@After
	public void resetMode() {
		ClientLauncher.setMode(ClientLauncher.ClientMode.UNINITIALIZED);
	}
}
