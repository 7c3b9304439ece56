package com.torrazo.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrazo.core.CoreApplication;
import com.torrazo.util.Logger;

import okhttp3.ConnectionPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreApplication.class)
public class HttpTransportTest {

	private Loopback server;
	private final List<Long> counters = new ArrayList<Long>();

	@Before
	public void setUp() throws Exception {
		// A new server for each test keeps its request list starting empty.
		server = new Loopback();
		HttpConfig.sessionIdProvider = () -> "77";
		HttpConfig.sessionCounterListener = counters::add;
	}

	@After
	public void tearDown() {
		server.close();
		// The HttpConfig fields are static and outlive the test, so they are cleared for the tests
		// that follow.
		HttpConfig.sessionIdProvider = null;
		HttpConfig.sessionCounterListener = null;
	}

	/** GET without data, POST with data and its content type; the common headers on both. */
	private void checkRequests(HttpClientBase transport) throws Exception {
		// Properties set on the transport go out as headers on every request, as the GET and POST
		// checks below show.
		transport.setProperty("MgxpaRIAClientVersion", "4");
		transport.setProperty(HttpClientBase.COMPRESSION_LEVEL_HEADER, "HIGH");
		server.body = "reply";
		// The reply header stays set for both calls, so each reply reports 5.
		server.replyHeaders.put("MgxpaNextSessionCounter", "5");

		// Null data and a null content type make a GET; the last argument false turns retries off.
		assertEquals("reply", new String(transport.fetchBytes(server.url("/app?CTX=1"), null, null, false), "UTF-8"));
		Loopback.Request get = server.last();
		assertEquals("GET", get.method);
		assertEquals("CTX=1", get.query);
		// Loopback stores header names in lower case, which is why the keys here are lower case.
		assertEquals("77", get.headers.get("mgxpariaglobaluniquesessionid"));
		assertEquals("HIGH", get.headers.get("mgxpacompressionlevel"));
		assertEquals("4", get.headers.get("mgxpariaclientversion"));
		// A GET without data carries no compressed-message header.
		assertNull(get.headers.get("mgxpacompressedmessage"));

		transport.fetchBytes(server.url("/app"), "CTX=1&DATA=x", "application/x-www-form-urlencoded", false);
		Loopback.Request post = server.last();
		assertEquals("POST", post.method);
		assertEquals("CTX=1&DATA=x", post.body);
		assertEquals("application/x-www-form-urlencoded", post.headers.get("content-type"));
		assertEquals("77", post.headers.get("mgxpariaglobaluniquesessionid"));

		// the next session counter of each reply goes to the session
		assertEquals(List.of(5L, 5L), counters);
	}

	@Test
	public void okHttpSendsTheRequestWithItsHeaders() throws Exception {
		checkRequests(new OkHttpTransport());
	}

	@Test
	public void apacheSendsTheRequestWithItsHeaders() throws Exception {
		checkRequests(new ApacheHttpTransport());
	}

	@Test
	public void theBasicLogLevelLogsEachRequestWithoutFailingIt() throws Exception {
		server.body = "image";
		server.replyHeaders.put("Last-Modified", "Wed, 21 Oct 2015 07:28:00 GMT");
		Logger.getInstance().setLevel(Logger.LogLevel.BASIC);
		try {
			// Both transports go through the same loop with the same server reply.
			for (HttpClientBase transport : List.of(new OkHttpTransport(), new ApacheHttpTransport())) {
				assertEquals("image", new String(transport.fetchBytes(server.url("/logo.png"), null, null, false), "UTF-8"));
				// the version of a file is read with a HEAD request, which has no body
				assertNotNull(transport.getText(server.url("/logo.png")));
			}
		} finally {
			// The Logger is a singleton, so the level is reset in finally even when an assertion
			// fails.
			Logger.getInstance().setLevel(Logger.LogLevel.NONE);
		}
	}

	@Test
	public void anErrorStatusThrowsTheTransportsException() throws Exception {
		// OkHttp meets 500 here and Apache meets 404 below; each throws its own exception type,
		// but the message has the same format.
		server.status = 500;
		try {
			new OkHttpTransport().fetchBytes(server.url("/app"), null, null, false);
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof NetworkException);
			assertEquals("HTTP Status Code: 500", e.getMessage());
		}
		// the reply is closed: its connection is not left in use
		ConnectionPool pool = CoreApplication.getInstance().g_OkhttpClient.connectionPool();
		// Every pooled connection is idle, so no connection is held by a reply that was left open.
		assertEquals(pool.connectionCount(), pool.idleConnectionCount());
		server.status = 404;
		try {
			new ApacheHttpTransport().fetchBytes(server.url("/app"), null, null, false);
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof HttpStatusException);
			assertEquals("HTTP Status Code: 404", e.getMessage());
		}
	}

	@Test
	public void aFailureIsRetriedWhileTheCallbackAllowsIt() throws Exception {
		// Every attempt gets 503.
		server.status = 503;
		final List<String> errors = new ArrayList<String>();
		HttpClientBase transport = new OkHttpTransport();
		transport.setCallback(new HttpCallback() {
			public boolean isCancelled() {
				return false;
			}

			public void onError(String url, Exception ex) {
				errors.add(ex.getMessage());
			}

			// Trace: the first failure makes errors 1, which allows a retry; the second makes it
			// 2, which gives false, so the call throws after two requests.
			public boolean isRetryable() {
				return errors.size() < 2;
			}

			public boolean isEnabled() {
				return true;
			}
		});
		try {
			transport.fetchBytes(server.url("/app"), null, null, true);
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof NetworkException);
		}
		assertEquals(2, server.requests.size());
		assertEquals(List.of("HTTP Status Code: 503", "HTTP Status Code: 503"), errors);

		// without retryOnError the callback is not asked and nothing is tried again
		try {
			// With retries off there is one more request, making 3, and errors stays at 2, so
			// onError wasn't called either.
			transport.fetchBytes(server.url("/app"), "x", null, false);
			fail();
		} catch (Exception e) {
			assertEquals(3, server.requests.size());
			assertEquals(2, errors.size());
		}
	}
}
