/*
 * Drives ServerSession round trips against a local Loopback server. Each test sets the server's
 * status, body or reply headers and calls fetchText. It then checks what the session read back,
 * the query it sent, or the RowAbortException it threw. setUp resets the response cache and
 * session singletons and points the client context at the loopback address with context id 9, so
 * counters and timing start fresh in every test. tearDown closes the server.
 */
package com.torrazo.richclient.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrazo.core.CoreApplication;
import com.torrazo.http.Loopback;
import com.torrazo.http.NetworkException;
import com.torrazo.richclient.ClientBase;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.cache3.ResponseCache;
import com.torrazo.richclient.monitor.StringScrambler;
import com.torrazo.richclient.response.ServerResponse;
import com.torrazo.util.GeneralUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreApplication.class)
public class ServerSessionTest {

	private Loopback server;
	private ServerSession session;

	@Before
	public void setUp() throws Exception {
		server = new Loopback();
		ResponseCache.resetInstance();
		ServerSession.resetInstance();
		ClientContext.getInstance().setSetting(ClientContext.KEY_SERVER, server.url(""));
		ClientContext.getInstance().setSessionId(9);
		session = ServerSession.getInstance();
	}

	@After
	public void tearDown() {
		server.close();
	}

	@Test
	public void theHandshakeReplyIsReadIntoTheSession() {
		// The handshake body is scrambled before it is served, and its values are URL-encoded, so
		// %26 and %3D must come back as & and =.
		server.body = StringScrambler.scramble("CONTEXT_TOKEN=1234&SESSION_INFO=a%26b&SERVER_GROUP=sample"
				+ "&TIMEOUT=600&LOGIN_RETRY=N&DISABLE_ENCRYPTION=N&ENCRYPTION_KEY=k%3D1");
		String reply = session.fetchText(server.url("/requester?RICHCLIENT=INITIAL&DATA=x"), null);

		// fetchText hands back the reply still shuffled. Unshuffling the whole string, from index
		// 0 to its last character, gives the key=value text that ServerResponse reads.
		ServerResponse response = new ServerResponse(ClientBase.unshuffle(reply, 0, reply.length() - 1));
		assertEquals("1234", response.getSessionId());
		assertEquals("a&b", response.getSessionInfo());
		assertEquals("sample", response.getServerGroup());
		assertEquals(600, response.getTimeoutSeconds());
		assertTrue(!response.isEncryptionDisabled());
		assertArrayEquals("k=1".getBytes(StandardCharsets.ISO_8859_1), response.getEncryptionKey());
	}

	@Test
	public void theContextAndCounterAreFilledInAndTheCounterAdvancesFromTheReply() {
		// The request carries the current counter and the reply header names the next one. So the
		// first request sends SESSION=0, and the sequence becomes 1 only after the reply is read.
		server.replyHeaders.put("MgxpaNextSessionCounter", "1");
		session.fetchText(server.url("/requester?CTX=&DATA=a"), null);
		// The empty CTX parameter is filled with the context id 9 from setUp, and SESSION is
		// inserted right after it, ahead of DATA.
		assertEquals("CTX=9&SESSION=0&DATA=a", server.last().query);
		assertEquals(1, session.getSequence());

		server.replyHeaders.put("MgxpaNextSessionCounter", "2");
		session.fetchText(server.url("/requester?CTX=&DATA=b"), null);
		assertEquals("CTX=9&SESSION=1&DATA=b", server.last().query);
		assertEquals(2, session.getSequence());
	}

	@Test
	public void aServerPathRelativeOrNotIsNoUrlButAnAddressWithAWebSchemeIs() {
		// Both relative and server-absolute paths count as no URL. An http or https scheme counts
		// as a URL in any letter case, even with no default URL.
		String defaultUrl = "http://127.0.0.1:18080/requester";
		assertFalse(GeneralUtils.isUrl("images/logo.png", defaultUrl));
		assertFalse(GeneralUtils.isUrl("/images/logo.png", defaultUrl));
		assertTrue(GeneralUtils.isUrl("https://host/logo.png", defaultUrl));
		assertTrue(GeneralUtils.isUrl("HTTP://host/logo.png", null));
	}

	@Test
	public void anErrorStatusEndsTheRoundTripWithTheTransportsCause() {
		// A 500 from the transport ends the round trip as a RowAbortException that wraps the
		// NetworkException and names the status in its message.
		server.status = 500;
		try {
			session.fetchText(server.url("/requester?CTX=&DATA=a"), null);
			fail();
		} catch (RowAbortException e) {
			assertTrue(e.getCause() instanceof NetworkException);
			assertEquals("HTTP Status Code: 500", e.getMessage());
		}
	}

	@Test
	public void anErrorReplyOfTheServerEndsTheRoundTripWithItsCodeAndText() {
		// An error reply is the marker tag followed by a scrambled body. An xmlerr body yields its
		// errcode as the error code and a message that starts with its errmsg.
		server.body = "<RIA_ERROR_RESPONSE>" + StringScrambler.scramble(
				"<xmlerr><errmsg>Table locked</errmsg><errcode>-3</errcode><server>s1</server></xmlerr>");
		try {
			session.fetchText(server.url("/requester?CTX=&DATA=a"), null);
			fail();
		} catch (RowAbortException e) {
			assertEquals(-3, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().startsWith("Table locked"));
		}

		// A body that is not xmlerr becomes the whole message, unchanged.
		server.body = "<RIA_ERROR_RESPONSE>" + StringScrambler.scramble("<HTML><body>Internal error</body></HTML>");
		try {
			session.fetchText(server.url("/requester?CTX=&DATA=a"), null);
			fail();
		} catch (RowAbortException e) {
			assertEquals("<HTML><body>Internal error</body></HTML>", e.getMessage());
		}
	}

	@Test
	public void theContextCountsAsTimedOutOnlyAfterTheServersTimeout() throws Exception {
		// With a timeout of 2000, a last reply 1000 ago is still inside it and one 3000 ago is
		// past it.
		ClientContext.getInstance().setTimeout(2000);
		try {
			// the time of the last reply, which a round trip sets
			Field lastResponse = ServerSession.class.getDeclaredField("lastResponseTime");
			lastResponse.setAccessible(true);
			lastResponse.setLong(session, GeneralUtils.getElapsedTime() - 1000);
			assertFalse(session.isTimedOut());
			lastResponse.setLong(session, GeneralUtils.getElapsedTime() - 3000);
			assertTrue(session.isTimedOut());
		} finally {
			// The context is a singleton, so the timeout goes back to 0 even when an assertion
			// fails, and later tests do not inherit it.
			ClientContext.getInstance().setTimeout(0);
		}
	}
}
