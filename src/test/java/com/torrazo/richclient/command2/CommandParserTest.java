/*
 * Checks the commands the server sends. CommandParser reads one command element from the shared
 * parser, and a test either executes it directly or passes a whole reply through openContext,
 * which reads and carries out every command in it. setUp links the environment, an ActionManager
 * and MGDataManager to ClientManager, then opens MAIN: task 1 with two ten-character alpha fields,
 * kept in main. Effects are read from the task tree, the dataview commands queued on a task for
 * the server, or its command processor mode. tearDown clears the tasks and the context.
 */
package com.torrazo.richclient.command2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.torrazo.richclient.ClientBase;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.Sample;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.control.GridForm;
import com.torrazo.richclient.argument.ExecutionArgs;
import com.torrazo.richclient.commands.ClientTargetedCommand;
import com.torrazo.richclient.runtime.LaunchArgs;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.GuiCommands;
import com.torrazo.unipaas.management.events.ActionManager;
import com.torrazo.util.DataTypes;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The commands the server sends: read by CommandParser from a reply, then carried out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandParserTest {

	private static final String MAIN = "<xml id=\"MGDATA\"><env thousands=\",\" decimalseparator=\".\" date=\"/\" time=\":\" language=\"E\"/>"
			+ "<task taskid=\"1\" ctl_idx=\"0,1\" mainprg=\"0\" isPrg=\"1\"><dvheader rmpos=\"0,1\" compute_by=\"S\" chunk_size=\"1\">"
			+ "<fldh id=\"0\" type=\"A\" size=\"10\" var_name=\"Name\" picture=\"10\"/>"
			+ "<fldh id=\"1\" type=\"A\" size=\"10\" var_name=\"City\" picture=\"10\"/></dvheader></task></xml>";

	/**
	 * Task 1 as MAIN opened it; used to check queued commands and that it survives aborts.
	 */
	private Task main;

	@Before
	public void setUp() {
		// as the client thread of the app joins them
		ClientManager.setEventManager(ClientContext.getInstance().getEnvironment());
		ClientManager.setActionManager(new ActionManager());
		ClientManager.setDataSource(MGDataManager.getInstance());
		ClientContext.getInstance().openContext(MAIN, 0, new LaunchArgs(), null);
		main = MGDataManager.getInstance().getTaskById("1");
	}

	@After
	public void tearDown() {
		MGDataManager.reset();
		ClientContext.getInstance().prepare();
	}

	private static ClientTargetedCommand parse(String xml) {
		// resetXml loads the text into the parser, and fillData reads one command element from it
		// and returns that command.
		ClientContext.getParser().resetXml(xml);
		return (ClientTargetedCommand) new CommandParser().fillData();
	}

	private static void reply(String commands) {
		// The commands are wrapped in an MGDATA element, so they run as they would arriving in a
		// server reply.
		ClientContext.getInstance().openContext("<xml id=\"MGDATA\">" + commands + "</xml>", 0, new LaunchArgs(), null);
	}

	@Test
	public void resultGivesItsValueOrNullToTheCaller() {
		ExecutionArgs args = new ExecutionArgs();
		// attr="A" gives an ALPHA result, and val is passed on as the value.
		parse("<command type=\"result\" taskid=\"1\" null=\"0\" attr=\"A\" val=\"Sample\"/>").execute(args);
		assertEquals("Sample", args.getResult());
		assertEquals(DataTypes.FieldType.ALPHA, args.getResultType());

		// null="1" makes the result null even though a val is sent. The same args object is
		// reused.
		parse("<command type=\"result\" taskid=\"1\" null=\"1\" val=\"Sample\"/>").execute(args);
		assertTrue(args.isNullResult());
	}

	@Test
	public void openurlKeepsTheTaskXmlThatFollowsItAndFailsWithoutIt() {
		// The taskxml element after the command is taken into the command, and the parser is left
		// at the following tag.
		ClientContext.getParser().resetXml("<command type=\"openurl\" taskid=\"1\" newid=\"2\"/><taskxml><task taskid=\"2\"/></taskxml><next/>");
		OpenUrlCommand command = (OpenUrlCommand) new CommandParser().fillData();
		assertEquals("<task taskid=\"2\"/>", command.getTitle());
		// The tag name is compared with any slash removed.
		assertEquals("next", ClientContext.getParser().getTagName().replace("/", ""));

		try {
			// Without a taskxml element right after it, reading the command throws with this
			// message.
			parse("<command type=\"openurl\" taskid=\"1\" newid=\"2\"/><other/>");
			fail();
		} catch (Exception e) {
			assertEquals("Task's XML is missing", e.getMessage());
		}
	}

	@Test
	@Config(application = CoreApplication.class)
	public void openurlOpensTheTaskItCarriesInAWindowOfItsOwn() throws Exception {
		// the stand-in server's reply to the Details entry of the Products menu
		Task products = Sample.open().getTaskById("1");
		// The reply is read from stubs/sample/details.xml and opened as a server reply at MGData
		// index 0.
		ClientContext.getInstance().openContext(new String(Files.readAllBytes(Paths.get("stubs/sample/details.xml")),
				StandardCharsets.UTF_8), 0, new LaunchArgs(), null);

		Task details = MGDataManager.getInstance().getTaskById("2");
		assertTrue(details.isStarted());
		// Task 2's MGData has the Products task's MGData as its parent, so it opened in a window
		// of its own.
		assertEquals(products.getMGData(), details.getMGData().getParent());
		assertEquals("Details", ((GridForm) details.getForm()).getFormName());
		// Field values come back padded to their size, hence the trim.
		assertEquals("Apple", ((DataView) details.getDataView()).getCurrRec().getValue(0).trim());
		assertEquals("Product details", GuiCommands.getFormSpec(details.getForm()).title);
	}

	@Test
	public void abortClosesTheWindowOfItsTask() {
		// a called task in a window of its own, as an open-window command loads it
		ClientContext.getInstance().openContext("<xml id=\"MGDATA\"><task taskid=\"2\" ctl_idx=\"0,2\" mainprg=\"0\" isPrg=\"1\"/></xml>",
				1, new LaunchArgs(main, null, null), null);
		Task called = MGDataManager.getInstance().getTaskById("2");
		assertEquals(main.getMGData(), called.getMGData().getParent());

		reply("<command type=\"abort\" taskid=\"2\"/>");
		assertNull(MGDataManager.getInstance().getTaskById("2"));
		// The task is gone from MGDataManager and its MGData is marked aborted, while task 1 is
		// still found.
		assertTrue(called.getMGData().isAborted());
		assertEquals(main, MGDataManager.getInstance().getTaskById("1"));
	}

	@Test
	public void anAbortOfATaskThatIsAlreadyGoneChangesNothing() {
		// Task 2 was never opened here. The abort throws nothing and leaves task 1 in place.
		parse("<command type=\"abort\" taskid=\"2\"/>").execute(new ExecutionArgs());
		assertEquals(main, MGDataManager.getInstance().getTaskById("1"));
	}

	@Test
	public void rangeLocateSortAndResetsQueueTheirCommandsForTheServer() {
		// Each value is a four-digit length and then its text. Every command queues a dataview
		// command on task 1 for the server rather than being sent at once.
		reply("<command type=\"addrange\" taskid=\"1\" fieldindex=\"2\" min=\"0002Ab\" null_max=\"1\"/>"
				+ "<command type=\"addlocate\" taskid=\"1\" fieldindex=\"1\" min=\"0001C\" max=\"0001D\"/>"
				+ "<command type=\"addsort\" taskid=\"1\" fieldindex=\"2\" dir=\"1\"/>"
				+ "<command type=\"resetrange\" taskid=\"1\"/><command type=\"resetlocate\" taskid=\"1\"/>"
				+ "<command type=\"resetsort\" taskid=\"1\"/>");
		StringBuilder xml = new StringBuilder();
		main.getCommandsTable().appendXml(xml);
		// The min and max values come back padded to the field's ten characters, and null_max is
		// passed through.
		assertEquals("\n   <command type=\"dataview\" taskid=\"1\" dvcommand=\"add_user_range\" fieldindex=\"2\" min=\"Ab        \" null_max=\"1\"/>"
				+ "\n   <command type=\"dataview\" taskid=\"1\" dvcommand=\"add_user_locate\" fieldindex=\"1\" min=\"C         \" max=\"D         \"/>"
				+ "\n   <command type=\"dataview\" taskid=\"1\" dvcommand=\"add_user_sort\" fieldindex=\"2\" dir=\"1\"/>"
				+ "\n   <command type=\"dataview\" taskid=\"1\" dvcommand=\"reset_user_range\"/>"
				+ "\n   <command type=\"dataview\" taskid=\"1\" dvcommand=\"reset_user_locate\"/>"
				+ "\n   <command type=\"dataview\" taskid=\"1\" dvcommand=\"reset_user_sort\"/>", xml.toString());
	}

	@Test
	public void aTypeSentAsItsOneLetterCodeQueuesItsOwnCommand() {
		// R, L and O add a range, locate and sort; r, l and o reset them
		reply("<command type=\"R\" taskid=\"1\" fieldindex=\"2\" min=\"0002Ab\"/>"
				+ "<command type=\"L\" taskid=\"1\" fieldindex=\"1\" min=\"0001C\"/>"
				+ "<command type=\"O\" taskid=\"1\" fieldindex=\"2\" dir=\"1\"/><command type=\"r\" taskid=\"1\"/>");
		StringBuilder xml = new StringBuilder();
		main.getCommandsTable().appendXml(xml);
		// A range or locate sent without a max is queued with null_max="1", as the R and L lines
		// show.
		assertEquals("\n   <command type=\"dataview\" taskid=\"1\" dvcommand=\"add_user_range\" fieldindex=\"2\" min=\"Ab        \" null_max=\"1\"/>"
				+ "\n   <command type=\"dataview\" taskid=\"1\" dvcommand=\"add_user_locate\" fieldindex=\"1\" min=\"C         \" null_max=\"1\"/>"
				+ "\n   <command type=\"dataview\" taskid=\"1\" dvcommand=\"add_user_sort\" fieldindex=\"2\" dir=\"1\"/>"
				+ "\n   <command type=\"dataview\" taskid=\"1\" dvcommand=\"reset_user_range\"/>", xml.toString());
	}

	@Test
	public void verifyReleasesTheTaskFromCommandModeUnlessNoAckIsAsked() {
		// With ack="0" the task is left in ONLY_COMMANDS mode.
		reply("<command type=\"verify\" taskid=\"1\" text=\"Saved\" display=\"S\" mode=\"W\" ack=\"0\"/>");
		assertEquals(ClientBase.TaskCommandMode.ONLY_COMMANDS, main.getCommandsProcessor().getMode());
		reply("<command type=\"verify\" taskid=\"1\" text=\"Saved\" display=\"S\" mode=\"W\"/>");
		// Without an ack attribute, the verify moves the task on to NO_TASKS_OR_COMMANDS.
		assertEquals(ClientBase.TaskCommandMode.NO_TASKS_OR_COMMANDS, main.getCommandsProcessor().getMode());
	}
}
