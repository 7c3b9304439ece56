/*
 * Skeleton of an HTTP transport. fetchBytes and getText call sendFor, which checks the network and
 * builds the request through the abstract steps. sendFor then executes it, rejects an answer that
 * asks for proxy authentication, and reads the reply headers before returning the body. Errors
 * reach fetchBytes, which may retry through the HttpCallback or rethrow the transport's own
 * exception unchanged. Headers and the compression level are kept per instance, while the store
 * folder is a static shared by every instance.
 */
package com.torrazo.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prirara.java.elemnts.Ref;
import com.torrazo.core.CoreApplication;
import com.torrazo.richclient.cache.CacheFiles;
import com.torrazo.util.DateFormatter;
import com.torrazo.util.Logger;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.cookie.Cookie;

/**
 * Base of the HTTP transports. It chooses the method (GET without data, POST with data), builds
 * the request through the transport, runs it, reads the session-counter header of the reply and
 * hands errors to the callback, which may ask for a retry. A transport supplies the
 * library-specific steps below.
 */
public abstract class HttpClientBase {

	public enum HttpMethod {
		/**
		 * HEAD is used only by getText to read Last-Modified without a body.
		 */
		GET, POST, HEAD
	}

	/** Name of the header that carries the compression level of the reply. */
	public static final String COMPRESSION_LEVEL_HEADER = "MgxpaCompressionLevel";

	/** The reply is sent as it is; the transports read no compressed body. */
	public static final String COMPRESSION_NONE = "NONE";

	/** Where the settings the HTTP layer reads come from (timeout, session id and counter, proxy). */
	protected final HttpConfig config = new HttpConfig();

	/** Extra headers sent with every request, set through setProperty. */
	protected final HeaderList headers = new HeaderList();

	/** Cookies sent with every request; null sends no Cookie header. */
	protected List<Cookie> cookies;

	/**
	 * Static, so setStoreDir on any instance changes the folder for all of them.
	 */
	private static String storeDir;
	private HttpCallback callback;
	/**
	 * Kept apart from the header list and changed only through setProperty.
	 */
	private String compressionLevel = COMPRESSION_NONE;

	/**
	 * Header names with their values, in the order they were first set.
	 */
	public static class HeaderList {
		/**
		 * Parallel lists: a name and its value share the same index.
		 */
		private final ArrayList<String> names = new ArrayList<String>();
		private final ArrayList<String> values = new ArrayList<String>();

		public int size() {
			return names.size();
		}

		public String getName(int i) {
			return names.get(i);
		}

		/**
		 * Matched ignoring case, so "accept" finds "Accept"; an unknown name gives null.
		 */
		public String getValue(String name) {
			int i = indexOf(name);
			return i == -1 ? null : values.get(i);
		}

		/** Sets the header's value; a null value removes it. */
		public void set(String name, String value) {
			// A name already present keeps its position and its first spelling, and only its value
			// changes; removing a name that is absent does nothing.
			int i = indexOf(name);
			if (value == null) {
				if (i != -1) {
					names.remove(i);
					values.remove(i);
				}
			} else if (i == -1) {
				names.add(name);
				values.add(value);
			} else
				values.set(i, value);
		}

		/**
		 * Linear search that ignores case.
		 */
		private int indexOf(String name) {
			for (int i = 0; i < names.size(); i++)
				if (names.get(i).equalsIgnoreCase(name))
					return i;
			return -1;
		}
	}

	// ---------------------------------------------------------------- transport steps

	/**
	 * Builds the library's request object: the common headers, and for a POST the body with the
	 * given content type.
	 */
	abstract Object buildRequest(String url, int timeout, String commandName, boolean useCompression,
			HttpMethod method, String contentType, Object content);

	/** Reads the headers of a reply (the next session counter). */
	abstract void handleResponse(Object response);

	/** Throws the library's exception for an unavailable network. */
	abstract void throwUnavailable() throws Exception;

	/** Throws the library's exception for the message and status code. */
	abstract void throwStatus(String message, int code) throws Exception;

	abstract void logOutgoingHeaders(Object request);

	abstract void logEntering(Object request, Object response, String commandName, long elapsed);

	/** True when the exception is the one the library's steps throw. */
	abstract boolean isNetworkError(Exception e);

	abstract String getHost(Object request);

	abstract boolean isProxyAuthRequired(Object response);

	abstract boolean isProxyFailure(Exception e);

	abstract String getLastModified(Object response);

	/**
	 * Runs the request and puts the body (not for HEAD) into content; returns the library's reply
	 * object, or null when nothing was sent.
	 */
	abstract Object execute(Object request, HttpMethod method, Ref<byte[]> content) throws Exception;

	// ---------------------------------------------------------------- shared helpers

	/**
	 * The body bytes of a request: a byte array as it is, any other object as its UTF-8 text.
	 */
	static byte[] toBytes(Object content) throws UnsupportedEncodingException {
		// No data becomes an empty body.
		if (content == null)
			return new byte[0];
		if (content instanceof byte[])
			return (byte[]) content;
		// Text is encoded in UTF-8, so "é" takes 2 bytes and "abc" takes 3.
		return content.toString().getBytes("UTF-8");
	}

	/**
	 * Number of bytes the data takes as a request body.
	 */
	public static int getUploadSize(Object data) {
		try {
			return toBytes(data).length;
		} catch (UnsupportedEncodingException e) {
			// A body whose encoding fails counts as 0 bytes.
			return 0;
		}
	}

	/**
	 * The folder the responses are cached in: the one set by setStoreDir, else the client's cache
	 * folder.
	 */
	public static String getCacheDirectory() {
		return storeDir != null ? storeDir : CacheFiles.getCacheDirectory();
	}

	public void setStoreDir(String dir) {
		storeDir = dir;
	}

	/** Value of the compression-level header of every request. */
	String getCompressionLevel() {
		return compressionLevel;
	}

	public void setCallback(HttpCallback callback) {
		this.callback = callback;
	}

	public HttpCallback getCallback() {
		return callback;
	}

	/**
	 * Sets a header sent with every request; the compression-level header replaces the level.
	 */
	public void setProperty(String name, String value) {
		// The compression-level header is not added to the headers; a null value resets the level
		// to NONE.
		if (COMPRESSION_LEVEL_HEADER.equalsIgnoreCase(name))
			compressionLevel = value != null ? value : COMPRESSION_NONE;
		else
			headers.set(name, value);
	}

	/**
	 * Sends the request and returns the body of the reply. Without data it is a GET, with data a
	 * POST of the data with the given content type (none when null). A failure goes to the
	 * callback when retryOnError is set; it is tried again while the callback allows a retry, and
	 * otherwise the transport's exception is thrown.
	 */
	public byte[] fetchBytes(String url, Object data, String contentType, boolean retryOnError) {
		// The method depends only on whether data is null, so empty data still makes a POST.
		HttpMethod method = (data == null) ? HttpMethod.GET : HttpMethod.POST;

		// Each retry sends the same URL, data and content type again.
		while (true) {
			try {
				return send(url, method, data, contentType).value;
			} catch (Exception e) {
				// A proxy failure is only logged; it is still handled like any other error.
				if (isNetworkError(e) && isProxyFailure(e))
					Logger.getInstance().writeErrorToLog("Proxy failure: " + url);

				// The callback is read once, so onError and the retry checks all use the same
				// handler.
				HttpCallback handler = callback;
				if (retryOnError && handler != null) {
					handler.onError(url, e);
					// The request is sent again only when the handler allows a retry and has not
					// been cancelled. Otherwise, or without retryOnError or a callback, the error
					// is rethrown.
					if (handler.isRetryable() && !handler.isCancelled())
						continue;
				}
				// sneakyThrow always throws, so this line rethrows the original exception
				// unwrapped even when it is a checked one.
				throw sneakyThrow(e);
			}
		}
	}

	/**
	 * The version key of the resource: its Last-Modified time, read with a HEAD request, as a
	 * timestamp of the cache (DateFormatter.TIMESTAMP_FORMAT). Null when the request fails or the
	 * reply has none.
	 */
	public String getText(String url) {
		String lastModified;
		try {
			Ref<Object> response = new Ref<Object>(null);
			sendFor(url, HttpMethod.HEAD, null, null, response);
			// A reply without Last-Modified, or with none read, gives null.
			lastModified = response.value != null ? getLastModified(response.value) : null;
		} catch (Exception e) {
			Logger.getInstance().writeToLog(String.format("No version of '%s': %s", url, e.getMessage()));
			return null;
		}
		if (lastModified == null)
			return null;
		try {
			// HTTP dates are read in the US locale and in GMT, so English day and month names
			// parse whatever the device's locale and time zone are.
			SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
			return DateFormatter.format(httpDate.parse(lastModified), DateFormatter.TIMESTAMP_FORMAT);
		} catch (ParseException e) {
			// not an HTTP date: the value itself is the key
			return lastModified;
		}
	}

	private Ref<byte[]> send(String url, HttpMethod method, Object data, String contentType) throws Exception {
		// The reply object is discarded; only the body is kept.
		return sendFor(url, method, data, contentType, new Ref<Object>(null));
	}

	private Ref<byte[]> sendFor(String url, HttpMethod method, Object data, String contentType,
			Ref<Object> responseRef) throws Exception {
		// When the device reports no connected network, the request fails before anything is
		// built.
		if (!isNetworkAvailable())
			throwUnavailable();

		// request bodies are sent as they are, never compressed
		Object request = buildRequest(url, HttpConfig.getTimeout(), url, false, method, contentType, data);
		// A request that cannot be built fails with status 0.
		if (request == null)
			throwStatus("The request could not be built: " + url, 0);
		logOutgoingHeaders(request);

		Ref<byte[]> content = new Ref<byte[]>(null);
		long start = System.currentTimeMillis();
		Object response = execute(request, method, content);
		// A null reply counts as an unavailable network.
		if (response == null)
			throwUnavailable();
		// A reply asking for proxy authentication fails with 407 before its headers are read or
		// its body returned.
		if (isProxyAuthRequired(response))
			throwStatus("Proxy authentication required", 407);

		logEntering(request, response, url, System.currentTimeMillis() - start);
		// The reply's headers, such as the next session counter, are taken in before the body goes
		// back to the caller.
		handleResponse(response);

		// Progress is reported once, at the end, with the same size as both done and total; a HEAD
		// request or an empty body reports 0 of 0.
		long size = content.value != null ? content.value.length : 0;
		HttpConfig.notifyProgress(size, size);
		// Set only after success, so on an exception the caller's reference keeps its old value.
		responseRef.value = response;
		return content;
	}

	/**
	 * False only when the device reports that it has no connected network.
	 */
	private static boolean isNetworkAvailable() {
		try {
			ConnectivityManager manager = (ConnectivityManager) CoreApplication.getInstance()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Without a connectivity service, the network is assumed to be there.
			if (manager == null)
				return true;
			NetworkInfo info = manager.getActiveNetworkInfo();
			// No active network, or one that is not connected, makes the request fail before
			// sending.
			return info != null && info.isConnected();
		} catch (RuntimeException e) {
			// no permission to read the network state: let the request tell
			return true;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
