/*
 * Parses the unshuffled handshake reply into a map keyed by upper-cased names, rejects a reply
 * whose context id is not a number, and serves each field through a getter. A static counter,
 * shared by every instance, tracks login retries in a row. prepareRetry raises the counter and
 * isLoginRetryable compares it with MAX_LOGIN_RETRIES. Any reply that does not allow a retry sets
 * the counter back to zero.
 */
package com.torrazo.richclient.response;

import android.util.Xml;

import com.torrazo.http.UrlCodec;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * The server's reply to the first handshake request, after it was unshuffled.
 * <p>
 * The reply is a list of NAME=value pairs joined by '&amp;', each value URL-encoded (UTF-8):
 * <ul>
 * <li>CONTEXT_TOKEN: the id of the context the server opened (a number, required)</li>
 * <li>SESSION_INFO: sent back with every request as SI (may be empty)</li>
 * <li>SERVER_GROUP: the server group of the context</li>
 * <li>TIMEOUT: seconds of the context's time-out</li>
 * <li>LOGIN_RETRY: Y when a failed login may be tried again</li>
 * <li>SERVER_ROUTE: the route of the server that answered</li>
 * <li>LOG_LEVEL: the highest log level the server allows the client</li>
 * <li>DISABLE_ENCRYPTION: Y when the client's cache is not encrypted</li>
 * <li>ENCRYPTION_KEY: the key the client's cache is encrypted with</li>
 * </ul>
 * Names are read without regard to case; unknown names are ignored.
 */
public class ServerResponse {

	public static final String CONTEXT_TOKEN = "CONTEXT_TOKEN";
	public static final String SESSION_INFO = "SESSION_INFO";
	public static final String SERVER_GROUP = "SERVER_GROUP";
	public static final String TIMEOUT = "TIMEOUT";
	public static final String LOGIN_RETRY = "LOGIN_RETRY";
	public static final String SERVER_ROUTE = "SERVER_ROUTE";
	public static final String LOG_LEVEL = "LOG_LEVEL";
	public static final String DISABLE_ENCRYPTION = "DISABLE_ENCRYPTION";
	public static final String ENCRYPTION_KEY = "ENCRYPTION_KEY";

	/** Logins tried again in a row before the retry is no longer allowed. */
	public static final int MAX_LOGIN_RETRIES = 3;

	/**
	 * The counter is static, so it survives from one reply to the next.
	 */
	private static int loginRetries;

	private final HashMap<String, String> values = new HashMap<String, String>();

	/**
	 * Reads the reply; one without a numeric context id throws IllegalArgumentException.
	 */
	public ServerResponse(String response) {
		if (response == null)
			throw new IllegalArgumentException("Empty handshake response");

		// A null reply was rejected above; an empty one splits into a single empty pair, which is
		// skipped, and then fails the context id check.
		for (String pair : response.trim().split("&")) {
			int eq = pair.indexOf('=');
			// Pairs without '=' or with an empty name, such as "FOO" or "=1", are skipped.
			if (eq <= 0)
				continue;
			// Upper-casing with the root locale makes "timeout" and "TIMEOUT" the same key, and a
			// name given twice keeps its last value.
			String name = pair.substring(0, eq).trim().toUpperCase(java.util.Locale.ROOT);
			String value = UrlCodec.decode(pair.substring(eq + 1).trim(), Xml.Encoding.UTF_8);
			values.put(name, value);
		}

		String id = getSessionId();
		try {
			// A missing token reaches parseLong as null, which throws NumberFormatException just
			// as "abc" does, so both end as IllegalArgumentException.
			Long.parseLong(id);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Invalid handshake response: no context id", e);
		}

		// a reply that allows no retry ends the retries of the login
		if (!isFlagSet(LOGIN_RETRY))
			loginRetries = 0;
	}

	private String get(String name) {
		return values.get(name);
	}

	private boolean isFlagSet(String name) {
		String value = get(name);
		// Y and true match in any case, 1 only exactly; an absent name counts as not set.
		return value != null && (value.equalsIgnoreCase("Y") || value.equals("1") || value.equalsIgnoreCase("true"));
	}

	/** The context id (CONTEXT_TOKEN). */
	public String getSessionId() {
		return get(CONTEXT_TOKEN);
	}

	public String getSessionInfo() {
		return get(SESSION_INFO);
	}

	public String getServerGroup() {
		return get(SERVER_GROUP);
	}

	/** Seconds of the context's time-out; 0 when the reply has none. */
	public int getTimeoutSeconds() {
		String value = get(TIMEOUT);
		try {
			// " 30 " gives 30, and "abc" gives 0 through the catch.
			return value != null ? Integer.parseInt(value.trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * True when the server allows a failed login to be tried again, and the retries in a row
	 * have not reached MAX_LOGIN_RETRIES.
	 */
	public boolean isLoginRetryable() {
		// After three prepareRetry calls this is false until a reply without the flag resets the
		// counter.
		return isFlagSet(LOGIN_RETRY) && loginRetries < MAX_LOGIN_RETRIES;
	}

	/**
	 * Counts one more retry of the login.
	 */
	public void prepareRetry() {
		loginRetries++;
	}

	public String getServerRoute() {
		return get(SERVER_ROUTE);
	}

	/** Name of the highest log level the server allows, null when it sets none. */
	public String getLogLevelName() {
		String value = get(LOG_LEVEL);
		return (value == null || value.trim().length() == 0) ? null : value.trim();
	}

	public boolean isEncryptionDisabled() {
		return isFlagSet(DISABLE_ENCRYPTION);
	}

	/** The key of the cache (its ISO-8859-1 bytes), null when the server sent none. */
	public byte[] getEncryptionKey() {
		String value = get(ENCRYPTION_KEY);
		if (value == null || value.length() == 0)
			return null;
		try {
			return value.getBytes(Xml.Encoding.ISO_8859_1.toString());
		} catch (UnsupportedEncodingException e) {
			return value.getBytes();
		}
	}
}
