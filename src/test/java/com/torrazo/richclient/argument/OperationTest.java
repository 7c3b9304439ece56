/*
 * Each test loads a small MGDATA reply that holds one program task with a single alpha field and
 * one handler handled by the client for internal event 1001, whose operations are the XML under
 * test. A test either runs single operations of the handler's chain with runOperation or raises
 * the event through the events manager so that the whole chain runs. Results are read from the
 * server's recorded requests, from the intents started by the current activity, or from the task's
 * field and record. setUp points the client at a fresh Loopback, and tearDown resets the shared
 * singletons.
 */
package com.torrazo.richclient.argument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torrazo.core.CoreApplication;
import com.torrazo.core.SplashScreenActivity;
import com.torrazo.http.Loopback;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.cache2.DataView;
import com.torrazo.richclient.cache2.Field;
import com.torrazo.richclient.error.ErrorReporter;
import com.torrazo.richclient.events.ActionHandler;
import com.torrazo.richclient.events.EventHandler;
import com.torrazo.richclient.runtime.LaunchArgs;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.richclient.session.ServerSession;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.events.ActionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Loopback.App.class)
public class OperationTest {

	// 3: true, 4: false, 5: the text "Bob" (byte codes, Base64)
	private static final String EXPTABLE = "<exptable><exp id=\"3\" val=\"AwE=\"/><exp id=\"4\" val=\"AwA=\"/><exp id=\"5\" val=\"AQADQm9i\"/></exptable>";

	private Task task;
	private Loopback server;

	@Before
	public void setUp() throws Exception {
		// the server the operations run on, and the activity external programs are started from
		server = new Loopback();
		// The session is reset so that each test starts with a new one.
		ServerSession.resetInstance();
		// url("") gives the server's base address without a path.
		ClientContext.getInstance().setSetting(ClientContext.KEY_SERVER, server.url(""));
		// The activity is built but not created; launched reads the intents started from it.
		CoreApplication.getInstance().currentActivity = Robolectric.buildActivity(SplashScreenActivity.class).get();
		ClientManager.setEventManager(ClientContext.getInstance().getEnvironment());
		ClientManager.setActionManager(new ActionManager());
		ClientManager.setDataSource(MGDataManager.getInstance());
		ClientContext.getRuntime().registerService(ErrorReporter.class, new ErrorReporter());
	}

	@After
	public void tearDown() {
		server.close();
		MGDataManager.reset();
		// MGDataManager and ClientContext are singletons, so both are reset for the next test.
		ClientContext.getInstance().prepare();
	}

	private EventHandler load(String opers) {
		return load(opers, "");
	}

	private EventHandler load(String opers, String data) {
		// The handler has id 5 and is handled by the client (C) on internal event 1001; the field
		// is alpha, 10 wide, and any data XML follows the closing task tag.
		ClientContext.getInstance().openContext("<xml id=\"MGDATA\"><env thousands=\",\" decimalseparator=\".\" date=\"/\" time=\":\" language=\"E\"/>"
				+ "<task taskid=\"1\" ctl_idx=\"0,1\" mainprg=\"0\" isPrg=\"1\"><dvheader rmpos=\"0,1\" compute_by=\"S\" chunk_size=\"1\">"
				+ "<fldh id=\"0\" type=\"A\" size=\"10\" var_name=\"Name\" picture=\"10\"/></dvheader>" + EXPTABLE
				+ "<handler id=\"5\" handledby=\"C\"><event eventtype=\"I\" internalevent=\"1001\"/>" + opers + "</handler></task>" + data + "</xml>", 0,
				new LaunchArgs(), null);
		task = MGDataManager.getInstance().getTaskById("1");
		// The task has this single handler, at index 0.
		return task.getHandlers().get(0);
	}

	private boolean run(EventHandler handler, int index) {
		// runOperation's result is what each test compares.
		return handler.getChain().get(index).runOperation(false);
	}

	@Test
	public void verifyCountsAsHandledOnlyForAnErrorOrRetry() {
		EventHandler handler = load("<oper type=\"2\" mode=\"E\" display=\"S\" text=\"Bad value\"></oper>"
				+ "<oper type=\"2\" mode=\"R\" display=\"S\" text=\"Try again\"></oper>"
				+ "<oper type=\"2\" mode=\"W\" display=\"S\" text=\"Check it\"></oper>");
		assertEquals(3, handler.getChain().size());
		// The verify with mode E returns true, mode R returns true and mode W returns false.
		assertTrue(run(handler, 0));
		assertTrue(run(handler, 1));
		assertFalse(run(handler, 2));
	}

	@Test
	public void anOperationWhoseConditionIsFalseDoesNotRun() {
		EventHandler handler = load("<oper type=\"2\" mode=\"E\" display=\"S\" text=\"Bad value\" cnd=\"N\"></oper>");
		// With cnd="N", the same E verify that returned true in the test above now returns false.
		assertFalse(run(handler, 0));
	}

	@Test
	public void blockOperationsTakeTheirKindFromTheSubtypeAndRun() {
		EventHandler handler = load("<oper type=\"5\" end=\"2\"></oper><oper type=\"5\" subtype=\"E\"></oper>"
				+ "<oper type=\"5\" subtype=\"L\"></oper><oper type=\"6\"></oper>");
		OperationChain chain = handler.getChain();
		assertEquals(Operation.OPCODE_BLOCK_IF, chain.get(0).getType());
		assertEquals(Operation.OPCODE_BLOCK_ELSE, chain.get(1).getType());
		assertEquals(Operation.OPCODE_BLOCK_LOOP, chain.get(2).getType());
		// The end attribute comes back from getEndIndex.
		assertEquals(2, chain.get(0).getEndIndex());
		// The if, else and loop each return true; the end operation at index 3 isn't run here.
		for (int i = 0; i < 3; i++)
			assertTrue(run(handler, i));
	}

	/** runs the handler as the events manager does for the task's record prefix */
	private void raise() {
		((ActionHandler) ClientContext.getInstance().getEventsManager()).handleInternalEvent(task, 1001);
	}

	/** what the operations launched, in the order they did */
	private List<String> launched() {
		List<String> uris = new ArrayList<String>();
		Intent intent;
		// Each intent read goes in front of those read before it, which reverses the order in
		// which Robolectric hands them out; the loop ends at null and leaves the shadow's queue
		// empty.
		while ((intent = Shadows.shadowOf(CoreApplication.getInstance().currentActivity).getNextStartedActivity()) != null)
			uris.add(0, intent.getDataString());
		return uris;
	}

	@Test
	public void aBlockRunsTheBranchWhoseConditionHoldsAndTheHandlerGoesOnAfterItsEnd() {
		// Trace: the if at 0 has the false condition 4, so control goes to its close at 2, the
		// else, which runs sms:2 and ends at 4; the next if at 5 has the true condition 3 and runs
		// sms:3 up to its end at 7; then sms:4 at 8 runs after the block, and sms:1 is never
		// launched.
		load("<oper type=\"5\" cnd=\"4\" close=\"2\" end=\"4\"></oper><oper type=\"13\" text=\"sms:1\"></oper>"
				+ "<oper type=\"5\" subtype=\"E\" close=\"4\" end=\"4\"></oper><oper type=\"13\" text=\"sms:2\"></oper>"
				+ "<oper type=\"6\"></oper>"
				+ "<oper type=\"5\" cnd=\"3\" close=\"7\" end=\"7\"></oper><oper type=\"13\" text=\"sms:3\"></oper>"
				+ "<oper type=\"6\"></oper><oper type=\"13\" text=\"sms:4\"></oper>");
		raise();
		assertEquals(Arrays.asList("sms:2", "sms:3", "sms:4"), launched());
	}

	@Test
	public void serverOperationsCallsAndUpdatesOfStoredFieldsAreRunByTheServer() throws Exception {
		// Operations of types 99, 7 and 9 each carry a serverid; the type 9 one stores exp 3 into
		// field 0,0.
		load("<oper type=\"99\" serverid=\"6\"></oper><oper type=\"7\" serverid=\"7\"></oper>"
				+ "<oper type=\"9\" fld=\"0,0\" exp=\"3\" serverid=\"8\"></oper>");
		raise();
		// Each operation sends a request of its own, three in all.
		assertEquals(3, server.requests.size());
		for (int i = 0; i < 3; i++) {
			// The body goes out URL-encoded, so it is decoded before the search.
			String body = URLDecoder.decode(server.requests.get(i).body, "UTF-8");
			assertTrue(body, body.contains("<command type=\"execoper\" taskid=\"1\""));
			// operidx equals each operation's serverid: 6, 7 and 8, in order.
			assertTrue(body, body.contains("handlerid=\"5\" operidx=\"" + (6 + i) + "\""));
		}
	}

	@Test
	public void anAssignedValueStaysInTheFieldAndItsRecord() {
		// val holds a four-digit length and then the text: 0003 and the three letters of Abc.
		load("<oper type=\"8\" fld=\"0,0\" exp=\"5\"></oper>",
				"<dataview taskid=\"1\" insert_at=\"E\" include_first=\"1\" include_last=\"1\" top_rec_id=\"1\" taskmode=\"M\" dbviewsize=\"1\">"
						+ "<rec id=\"1\" mode=\"N\" curr_rec=\"1\" flags=\".\" val=\"0003Abc\"/></dataview>");
		Field name = (Field) task.getDataView().getField(0);
		assertEquals("Abc", name.getCurrentValue().trim());
		raise();
		// the value the task reads back is the assigned one, not the record as it was entered
		assertEquals("Bob", name.getCurrentValue().trim());
		// The assigned value is also in the current record of the data view.
		assertEquals("Bob", ((DataView) task.getDataView()).getCurrRec().getValue(0).trim());
	}
}
