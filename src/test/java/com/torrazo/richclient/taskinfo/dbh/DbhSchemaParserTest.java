/*
 * Feeds the shared client parser a DBHS block holding two table definitions, followed by a task
 * element. The test then checks that DbhLoader reads both tables and leaves the parser on the
 * element just after the block.
 */
package com.torrazo.richclient.taskinfo.dbh;

import static org.junit.Assert.assertEquals;

import com.torrazo.richclient.ClientContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DbhSchemaParserTest {

	/**
	 * Every table built here has the same single numeric field Id; only isn and name differ
	 * between calls.
	 */
	private static String dbh(int isn, String name) {
		return "<DBH isn=\"" + isn + "\" ctl_idx=\"1\" name=\"" + name + "\" dbase_name=\"main\" flags=\"0\"><FLDS>"
				+ "<FLD isn=\"1\" Attr=\"N\" Storage=\"3\" length=\"4\" Name=\"Id\"/></FLDS></DBH>";
	}

	/** tables that follow each other in a reply are all read, and reading stops after the block */
	@Test
	public void everyTableOfTheBlockIsReadAndTheNextElementIsKept() {
		ClientContext.getParser().resetXml("<DBHS>" + dbh(1, "Customers") + dbh(2, "Orders") + "</DBHS><task>");
		DbhLoader loader = new DbhLoader();
		loader.load();
		assertEquals(2, loader.tables.size());
		assertEquals("task", ClientContext.getParser().getTagName());
	}
}
