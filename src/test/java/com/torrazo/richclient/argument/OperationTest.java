package com.torrazo.richclient.argument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.events.EventHandler;
import com.torrazo.richclient.runtime.LaunchArgs;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.events.ActionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OperationTest {

	private Task task;

	@Before
	public void setUp() {
		ClientManager.setEventManager(ClientContext.getInstance().getEnvironment());
		ClientManager.setActionManager(new ActionManager());
		ClientManager.setDataSource(MGDataManager.getInstance());
	}

	@After
	public void tearDown() {
		MGDataManager.reset();
		ClientContext.getInstance().prepare();
	}

	private EventHandler load(String opers) {
		ClientContext.getInstance().openContext("<xml id=\"MGDATA\"><env thousands=\",\" decimalseparator=\".\" date=\"/\" time=\":\" language=\"E\"/>"
				+ "<task taskid=\"1\" ctl_idx=\"0,1\" mainprg=\"0\" isPrg=\"1\"><dvheader rmpos=\"0,1\" compute_by=\"S\" chunk_size=\"1\">"
				+ "<fldh id=\"0\" type=\"A\" size=\"10\" var_name=\"Name\" picture=\"10\"/></dvheader>"
				+ "<handler id=\"5\"><event eventtype=\"I\" internalevent=\"1001\"/>" + opers + "</handler></task></xml>", 0,
				new LaunchArgs(), null);
		task = MGDataManager.getInstance().getTaskById("1");
		return task.getHandlers().get(0);
	}

	private boolean run(EventHandler handler, int index) {
		return handler.getChain().get(index).runOperation(false);
	}

	@Test
	public void verifyCountsAsHandledOnlyForAnErrorOrRetry() {
		EventHandler handler = load("<oper type=\"2\" mode=\"E\" display=\"S\" text=\"Bad value\"></oper>"
				+ "<oper type=\"2\" mode=\"R\" display=\"S\" text=\"Try again\"></oper>"
				+ "<oper type=\"2\" mode=\"W\" display=\"S\" text=\"Check it\"></oper>");
		assertEquals(3, handler.getChain().size());
		assertTrue(run(handler, 0));
		assertTrue(run(handler, 1));
		assertFalse(run(handler, 2));
	}

	@Test
	public void anOperationWhoseConditionIsFalseDoesNotRun() {
		EventHandler handler = load("<oper type=\"2\" mode=\"E\" display=\"S\" text=\"Bad value\" cnd=\"N\"></oper>");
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
		assertEquals(2, chain.get(0).getEndIndex());
		for (int i = 0; i < 3; i++)
			assertTrue(run(handler, i));
	}
}
