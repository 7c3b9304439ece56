/*
 * Checks the XML that each CommandFactory method writes for the server, comparing Command.toXml
 * output as a whole string. assertXml adds the newline and three-space indent that every toXml
 * output starts with. Elements that have a body indent their children by six spaces and close on a
 * line indented by three. setUp and tearDown reset MGDataManager and prepare ClientContext, so the
 * context opened in the verifyCache test, whose focused task adds an attribute to event commands,
 * does not reach the other tests.
 */
package com.torrazo.richclient.command;

import static org.junit.Assert.assertEquals;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.argument.OperationVariables;
import com.torrazo.richclient.data.dataview.DataViewCommandType;
import com.torrazo.richclient.runtime.LaunchArgs;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.util.DataTypes.FieldType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Hashtable;

/** The command elements the client sends to the server, as CommandFactory builds them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommandXmlTest {

	@Before
	public void setUp() {
		MGDataManager.reset();
		ClientContext.getInstance().prepare();
	}

	@After
	public void tearDown() {
		MGDataManager.reset();
		ClientContext.getInstance().prepare();
	}

	private static void assertXml(String expected, Command command) {
		// Expected strings are written without the leading newline and indent, which are added
		// here.
		assertEquals("\n   " + expected, command.toXml());
	}

	@Test
	public void eachClientCommandWritesTheElementTheServerReads() {
		// The task id is passed as a string and written unchanged; the int becomes magicevent.
		assertXml("<command type=\"event\" taskid=\"7\" magicevent=\"42\"/>", CommandFactory.createEventCommand("7", 42));
		assertXml("<command type=\"execmenu\" taskid=\"7\" mnuuid=\"12\" mnucomp=\"3\"/>",
				CommandFactory.createExecMenuCommand("7", 12, 3));
		// an empty value is still sent; no stray text follows an element without variables
		assertXml("<command type=\"execoper\" taskid=\"7\" handlerid=\"H1\" operidx=\"4\" ditidx=\"2\" val=\" \"/>",
				CommandFactory.createOperCommand("7", "H1", 4, 2, ""));
		// NUMERIC and the size argument 2 come out together as exptype="N2". The null last
		// argument adds no attribute.
		assertXml("<command type=\"evaluate\" taskid=\"7\" expidx=\"5\" exptype=\"N2\"/>",
				CommandFactory.createEvaluateCommand("7", FieldType.NUMERIC, 5, 2, null));
		assertXml("<command type=\"expand\" taskid=\"7\" treePath=\"1.2\" treeValues=\"a,b\" treeIsNulls=\"0,1\"/>",
				CommandFactory.createExpandCommand("7", "1.2", "a,b", "0,1"));
		// The false argument is written as reversible="0", and the two chars become oper and
		// level.
		assertXml("<command type=\"trans\" taskid=\"7\" oper=\"C\" reversible=\"0\" level=\"T\"/>",
				CommandFactory.createTransCommand('C', "7", false, 'T'));
		// The true argument is written as ignoreSubformRecompute="1".
		assertXml("<command type=\"recompute\" taskid=\"7\" fieldid=\"3\" ignoreSubformRecompute=\"1\"/>",
				CommandFactory.createRecomputeCommand("7", 3, true));
		// This command carries no taskid, only shouldPreProcess="Y".
		assertXml("<command type=\"abortNonOfflineTasks\" shouldPreProcess=\"Y\"/>",
				CommandFactory.createAbortNonOfflineTasksCommand());
		assertXml("<command type=\"dataview\" taskid=\"7\" dvcommand=\"reset_user_range\"/>",
				CommandFactory.createControlCommand("7", DataViewCommandType.RESET_USER_RANGE));
		assertXml("<command type=\"event\" taskid=\"7\" magicevent=\"294\" key=\"5\" dvpos=\"2\"/>",
				CommandFactory.createRecordRefreshCommand("7", 5, 2));
		// The arguments (1, 0, 3, 2) become direction=1, fieldid=3 and key=2. The 0 is not written
		// to the element.
		assertXml("<command type=\"event\" taskid=\"7\" magicevent=\"268\" fieldid=\"3\" direction=\"1\" key=\"2\"/>",
				CommandFactory.createColumnSortCommand("7", 1, 0, 3, 2));
	}

	@Test
	public void verifyCacheListsEachCachedFileInItsBodyEvenWhileATaskHasTheFocus() {
		ClientManager.setEventManager(ClientContext.getInstance().getEnvironment());
		// Opening a context with task 1 gives that task the focus. From then on event commands add
		// currFocusedTask, as the next assert shows.
		ClientContext.getInstance().openContext("<xml id=\"MGDATA\"><task taskid=\"1\" ctl_idx=\"0,1\" mainprg=\"0\" isPrg=\"1\"/></xml>",
				0, new LaunchArgs(), null);
		assertXml("<command type=\"event\" taskid=\"1\" magicevent=\"42\" currFocusedTask=\"1\"/>",
				CommandFactory.createEventCommand("1", 42));

		// A single entry keeps the order of the cacheFileInfo children fixed, since a Hashtable
		// has no set order.
		Hashtable<String, String> files = new Hashtable<String, String>();
		files.put("/app/a.xml", "1700");
		// Each map entry becomes a cacheFileInfo child with its path and timestamp. The true
		// argument becomes isAccessingServerUsingHTTPS="Y".
		assertXml("<command type=\"verifyCache\" isAccessingServerUsingHTTPS=\"Y\" shouldPreProcess=\"Y\">\n"
				+ "      <cacheFileInfo serverPath=\"/app/a.xml\" timeStamp=\"1700\"/>\n   </command>",
				CommandFactory.createVerifyCacheCommand(files, true));
	}

	@Test
	public void execOperWithAnExecutionStackSendsTheStackAsTheElementBody() {
		OperationVariables stack = new OperationVariables();
		stack.setOperation("3", "H0", 1);
		// Integer.MIN_VALUE for the ditidx and a null value leave both out of the written XML.
		ExecOperCommand command = CommandFactory.createOperCommand("7", "H1", 4, Integer.MIN_VALUE, null);
		// The command's own handler and operation index become the first execstackentry, followed
		// by the stack's entry. The element itself keeps only type and taskid.
		command.initOperation(stack);

		assertXml("<command type=\"execoper\" taskid=\"7\">"
				+ "\n      <execstackentry taskid=\"7\" handlerid=\"H1\" operidx=\"4\"/>"
				+ "\n      <execstackentry taskid=\"3\" handlerid=\"H0\" operidx=\"1\"/>"
				+ "\n   </command>", command);
	}
}
