/*
 * Stand-in for the application server, used only to run the app on this machine (see README).
 * It rebuilds none of the server's logic: it answers the two handshake requests in the form the
 * client reads, and answers every later request with a reply file of the sample application kept
 * as XML files in stubs/sample/, chosen by the plain table in stubs/sample/rules (SampleReplies).
 * A test can have it answer a request with an error code, answer late, or give a short time-out.
 */
package com.torrazo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torrazo.richclient.monitor.StringScrambler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class StandInServer {

	public static final int DEFAULT_PORT = 18080;

	/** The reply that carries nothing; the client reads it as is. */
	public static final String EMPTY_REPLY = "<xml id=\"MGDATA\">\n</xml>";
	/** The address path under which the files of the sample folder are served. */
	static final String FILES_PATH = "/sample/";

	private final int requestedPort;
	private final SampleReplies replies;
	private final AtomicLong nextContext = new AtomicLong(1000);
	// the contexts that have had their initial reply
	private final Set<String> openedContexts = new HashSet<String>();
	// the program that each context's handshake asked for (its prgname)
	private final Map<String, String> programs = new HashMap<String, String>();
	private HttpServer server;
	// the modes a test can switch on: the error code the next request answers (0: none), the delay
	// of each answer after the first handshake, the session time-out the first handshake gives
	private volatile int errorCode;
	private volatile long delayMs;
	private volatile int timeoutSeconds = 600;
	/** The DATA of each request after the handshake, as received, and "CACHE=" and the value of each
	 *  cache request (for the tests to read). */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/** The parameters before the DATA of each request after the handshake, as received. */
	public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());

	public StandInServer(int port, File sampleDir) {
		this.requestedPort = port;
		this.replies = new SampleReplies(sampleDir);
	}

	/** Binds 127.0.0.1 at the port given (0: any free port) and starts answering. */
	public synchronized void start() throws IOException {
		if (server != null)
			return;
		replies.load();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		server.createContext("/", this::handle);
		server.start();
		log("listening on http://127.0.0.1:" + getPort() + "/ with the sample in " + replies.getDir());
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The next request after the first handshake gets the server's error reply with that code. */
	public void failNextWith(int code) {
		errorCode = code;
	}

	/** Each answer after the first handshake is held that many milliseconds (0: none). */
	public void setDelay(long ms) {
		delayMs = ms;
	}

	/** The session time-out, in seconds, that the first handshake gives. */
	public void setTimeout(int seconds) {
		timeoutSeconds = seconds;
	}

	/** The port the server listens on, or the port asked for while it is not started. */
	public synchronized int getPort() {
		return server != null ? server.getAddress().getPort() : requestedPort;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = answer(exchange);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			// a HEAD request (the client asks whether a file changed) gets the headers only
			if ("HEAD".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(200, -1);
				return;
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (RuntimeException | IOException e) {
			log("request failed: " + e);
			byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(500, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} finally {
			exchange.close();
		}
	}

	private byte[] answer(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		readParams(exchange.getRequestURI().getRawQuery(), params);
		String path = exchange.getRequestURI().getPath();
		// a file the client fetches by its address (the colour table of a ColorTblurl tag), or by
		// the server path of a cache request (CACHE=path|key): the file of that name in the sample
		// folder, its bytes as they are
		String cached = params.get("CACHE");
		if (path.startsWith(FILES_PATH) || cached != null) {
			String name = cached != null ? cached.replaceFirst("\\|.*$", "") : path.substring(FILES_PATH.length());
			File file = new File(replies.getDir(), name).getCanonicalFile();
			log(exchange.getRequestMethod() + " " + path + (cached != null ? " CACHE=" + cached : ""));
			if (cached != null)
				received.add("CACHE=" + cached);
			if (file.isFile() && file.getPath().startsWith(replies.getDir().getCanonicalPath() + File.separator))
				return Files.readAllBytes(file.toPath());
			throw new IOException("no file " + file + " in the sample");
		}
		return answerText(exchange, params, path).getBytes(StandardCharsets.UTF_8);
	}

	private String answerText(HttpExchange exchange, Map<String, String> params, String path) throws IOException {
		String body = readBody(exchange.getRequestBody());
		readParams(body, params);
		log(exchange.getRequestMethod() + " " + path + " " + params.keySet());

		// handshake 1: the client asks for a context; the reply is shuffled as the client unshuffles it
		if ("INITIAL".equals(params.get("RICHCLIENT"))) {
			String data = params.get("DATA");
			Map<String, String> handshake = new HashMap<String, String>();
			if (data != null && data.length() > 1) {
				try {
					String text = StringScrambler.unscramble(data, 0, data.length() - 1);
					log("handshake 1 from the client: " + text);
					readParams(text.replace("+", "%2B"), handshake);
				} catch (RuntimeException e) {
					log("handshake 1 from the client, unreadable: " + e);
				}
			}
			long context = nextContext.getAndIncrement();
			synchronized (programs) {
				programs.put(String.valueOf(context), handshake.get("prgname"));
			}
			return StringScrambler.scramble("CONTEXT_TOKEN=" + context + "&SESSION_INFO=&SERVER_GROUP=sample"
					+ "&TIMEOUT=" + timeoutSeconds + "&LOGIN_RETRY=N&DISABLE_ENCRYPTION=Y");
		}

		try {
			Thread.sleep(delayMs);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		int code = errorCode;
		if (code != 0) {
			errorCode = 0;
			log("answers the error " + code);
			return "<RIA_ERROR_RESPONSE>" + StringScrambler.scramble("<xmlerr><errmsg>error " + code
					+ "</errmsg><errcode>" + code + "</errcode></xmlerr>");
		}

		String context = params.get("CTX");
		// handshake 2: any text that holds the context id, shuffled too
		if ("Y".equals(params.get("RCAUTHENTICATIONREQUEST")))
			return StringScrambler.scramble("CTX=" + context);

		String data = params.get("DATA");
		if (data == null)
			return EMPTY_REPLY;
		received.add(data);
		queries.add(body.replaceFirst("(?s)&?DATA=.*$", ""));
		// the next session counter, as the client expects of its server: the request's plus one
		String session = params.get("SESSION");
		if (session != null)
			exchange.getResponseHeaders().set("MgxpaNextSessionCounter", String.valueOf(Long.parseLong(session) + 1));

		// the first request of a context that a handshake opened gets the program's first reply;
		// a request without one (a lost context's next request) is answered by its commands
		synchronized (openedContexts) {
			synchronized (programs) {
				if (programs.containsKey(String.valueOf(context)) && openedContexts.add(String.valueOf(context)))
					return replies.initialReply(programs.get(String.valueOf(context)));
			}
		}
		return replies.replyFor(data);
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			bytes.write(buffer, 0, n);
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Adds the NAME=value pairs of a query or form body, URL-decoded (UTF-8). */
	private static void readParams(String text, Map<String, String> params) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0)
				continue;
			String value = pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				// kept as sent
			}
			params.put(pair.substring(0, eq), value);
		}
	}

	static void log(String message) {
		System.err.println("[stand-in server] " + message);
	}

	/**
	 * Starts the server on the port given as first argument (default 18080) with the sample in
	 * the folder of the system property standin.sample (default stubs/sample), until killed.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File sampleDir = new File(System.getProperty("standin.sample", "stubs/sample"));
		StandInServer server = new StandInServer(port, sampleDir);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		Thread.currentThread().join();
	}
}
