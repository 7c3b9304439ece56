/*
 * An HTTP server from the JDK's com.sun.net.httpserver, bound to a free port on 127.0.0.1. A test
 * sets status, body and replyHeaders, builds addresses with url, makes its calls and reads
 * requests or last. answer runs on the server's thread and stores the Request before it sends the
 * reply, so a client that already has its reply finds the request recorded. One instance serves
 * one test, and close stops it.
 */
package com.torrazo.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torrazo.core.CoreApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small HTTP server on 127.0.0.1 for the tests: it records each request and answers with the
 * status, headers and body set before the call.
 */
public class Loopback implements AutoCloseable {

	/** The app's own CoreApplication, whose onCreate sets up the HTTP clients and starts no thread. */
	public static class App extends CoreApplication {
	}

	public static class Request {
		public String method;
		public String query;
		public String body;
		/**
		 * Names are lower-cased, and repeated values of one header are joined with commas.
		 */
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
	}

	/**
	 * It is written on the server's thread and read by the tests, so both sides synchronize on the
	 * list itself.
	 */
	public final List<Request> requests = new ArrayList<Request>();
	/**
	 * Unless a test sets them, replies are 200 with an empty body.
	 */
	public int status = 200;
	public String body = "";
	public final Map<String, String> replyHeaders = new LinkedHashMap<String, String>();
	private final HttpServer server;

	public Loopback() throws IOException {
		// Port 0 lets the system pick a free port; a backlog of 0 leaves the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One context on "/" answers every path.
		server.createContext("/", this::answer);
		server.start();
	}

	public String url(String pathAndQuery) {
		// The port is read back from the bound address, because it is only known once the server
		// is bound.
		return "http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery;
	}

	private void answer(HttpExchange exchange) throws IOException {
		Request r = new Request();
		r.method = exchange.getRequestMethod();
		r.query = exchange.getRequestURI().getRawQuery();
		// The body is read whole even for a GET, where it comes out as an empty string.
		r.body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet())
			r.headers.put(h.getKey().toLowerCase(), String.join(",", h.getValue()));
		synchronized (requests) {
			requests.add(r);
		}
		// The body and headers are read at each request, so a change between calls applies to the
		// next reply.
		byte[] reply = body.getBytes("UTF-8");
		exchange.getResponseHeaders().putAll(toLists(replyHeaders));
		boolean head = r.method.equals("HEAD");
		// For HEAD a length of -1 tells HttpServer that no body follows; otherwise the exact
		// length goes out, and an empty body has length 0, which HttpServer sends chunked.
		exchange.sendResponseHeaders(status, head ? -1 : reply.length);
		// Closing the body stream ends the exchange.
		try (OutputStream out = exchange.getResponseBody()) {
			if (!head)
				out.write(reply);
		}
	}

	private static Map<String, List<String>> toLists(Map<String, String> headers) {
		Map<String, List<String>> lists = new LinkedHashMap<String, List<String>>();
		for (Map.Entry<String, String> h : headers.entrySet())
			lists.put(h.getKey(), List.of(h.getValue()));
		return lists;
	}

	/**
	 * It throws IndexOutOfBoundsException when no request has been made.
	 */
	public Request last() {
		synchronized (requests) {
			return requests.get(requests.size() - 1);
		}
	}

	@Override
	public void close() {
		// stop(0) doesn't wait for open exchanges to finish.
		server.stop(0);
	}
}
