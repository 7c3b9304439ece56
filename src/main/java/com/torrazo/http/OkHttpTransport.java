/*
 * Implements the HTTP transport hooks with OkHttp. buildRequest assembles a request carrying
 * session, compression, custom and cookie headers. execute runs it on the shared client, turns
 * status codes 400 to 600 into NetworkException, and reads the body into the caller's Ref unless
 * the method is HEAD. handleResponse logs the incoming Mg headers and passes the next session
 * counter to config. The remaining overrides inspect requests, responses and exceptions for
 * logging and proxy handling.
 */
package com.torrazo.http;

import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.core.CoreApplication;
import com.torrazo.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import org.apache.http.cookie.Cookie;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpTransport extends HttpClientBase {

	// When incoming is set, only the "Mg" headers are listed.
	private StringBuilder formatHeaders(Headers headers, boolean incoming) { 
		String[] namesAndValues = new String[headers.size()];
		for (int i = 0; i < headers.size(); i++) {
			namesAndValues[i] = headers.name(i);
		}
		StringBuilder sb = new StringBuilder();
		// Each entry is written as name:value followed by a space, so a header A with value 1
		// gives "A:1 ".
		for (int i = 0; i < headers.size(); i++) {
			if (!incoming || (namesAndValues[i].startsWith("Mg")))
				sb.append(String.format("%s:%s ", namesAndValues[i], headers.value(i)));
		}
		
		return sb;
	}
	
	private Request.Builder buildRequestBuilder(boolean useCompression) {
		
		// The session id and compression level headers go on every request; the compressed-message
		// flag is added only when useCompression is set.
		Request.Builder builder = new Request.Builder()
				.addHeader("MgxpaRIAglobalUniqueSessionID", config.getSessionId())
				.addHeader("MgxpaCompressionLevel", getCompressionLevel());
				
				if (useCompression)
					builder = builder.addHeader("MgxpaCompressedMessage", "Y");
					
				// Header names are taken by index, but each value is fetched by name through
				// getValue.
				for (int i = 0; i < headers.size(); i++) {
					String key = headers.getName(i);
					builder = builder.addHeader(key, headers.getValue(key));
				}
				
				// Cookies are joined as name=value; pairs, such as a=1;b=2;, and the string is
				// then passed to trimTrailing with ';' as the character to strip. A non-null but
				// empty cookie list still adds a Cookie header, built from an empty string.
				String c = "";
				if (cookies != null) {
					for (Cookie cookie : cookies) {
						c += String.format("%s=%s;",  cookie.getName(), cookie.getValue());
					}
					
					Character[] p = new Character[1];
					p[0] = ';';
					builder = builder.addHeader("Cookie", new String(TextUtils.trimTrailing(c, p)));
						
				}
				
				return builder;
	}
	
	
	private Request buildPost(Request.Builder builder, String extension, String url,
			Object content) {
			
			// The extension string is used both as the body media type and as an explicit
			// Content-Type header; with a null extension the body gets no media type.
			MediaType mediaType = null;
			if (extension != null) {
				mediaType = MediaType.parse(extension);
				builder.addHeader("Content-Type", extension);
			}
			
		// Returns null when toBytes throws UnsupportedEncodingException, so buildRequest can hand
		// back null for a POST.
		try {
			return builder.url(url).post(RequestBody.create(mediaType, toBytes(content)))
					.build();
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * The shared client, with the connection timeout HttpConfig gives.
	 */
	private OkHttpClient getClient() {
		OkHttpClient client = CoreApplication.getInstance().g_OkhttpClient;
		int timeout = HttpConfig.getTimeout();
		// A derived client is built only when the shared client's timeout differs, and a new one
		// is built on each such call. newBuilder shares the connection pool, and the shared
		// instance itself stays unchanged.
		if (client.connectTimeoutMillis() != timeout)
			client = client.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS).build();
		return client;
	}
	
	@Override
	public void handleResponse(Object response) {
		Response r = (Response) response;
		// Nothing is logged or read when the response has no headers.
		if(r.headers().size() > 0) {
			Logger.getInstance().writeToLog("Incoming Headers : " +  formatHeaders(r.headers(), true));
			String sss = null;
			if (response != null) {
				sss = r.header("MgxpaNextSessionCounter");		
			}
			// Long.parseLong throws NumberFormatException if the header value is not a decimal
			// number.
			if (sss != null)
				config.notifySessionCounter(Long.parseLong(sss));
		}
	}
	
	@Override
	protected
	void throwUnavailable() throws NetworkException {
		throw new NetworkException("Network unavailable", 101);
	}

	@Override
	protected
	Object buildRequest(String url, int port, String proxyHost, boolean useCompression, 
			HttpMethod method,
			String extension, Object content) {
		
		Request.Builder builder = buildRequestBuilder(useCompression);
		
		// POST gets a body, HEAD asks for headers only, and any other method falls back to the
		// builder's default GET.
		if (method == HttpMethod.POST) {
			return buildPost(builder, extension, url, content);
		}
		if (method == HttpMethod.HEAD) {
			return builder.url(url).head().build();
		}
		return builder.url(url).build();
	}
	
	@Override
	void logOutgoingHeaders(Object request) {
		Request r = (Request)request;
		// A null request, which buildPost can return, is not logged.
		if(r != null && r.headers().size() > 0) 
			Logger.getInstance().writeToLog("Outgoing Headers : " + formatHeaders(r.headers(), false));
	}

	@Override
	void logEntering(Object request, Object response, String uri, long elapsed) {
		Response r = (Response)response;
		// Request info is written only at BASIC log level, and the host column shows "-" whenever
		// compression is enabled.
		if (Logger.getInstance().getLogLevel() == Logger.LogLevel.BASIC)
			Logger.getInstance().writeRequestInfo(Logger.MessageDirection.MESSAGE_ENTERING,
					config.getProxyHost(),	config.getSessionCounter(),
					uri, 
					config.isCompressionEnabled() ? "-" : getHost(request), 
					elapsed, r.code(), r.headers(),	r.body().contentLength());
	}

	@Override
	boolean isNetworkError(Exception webEx) {
		return webEx instanceof NetworkException;
	}

	@Override
	String getHost(Object request) {
		return ((Request) request).url().host();
	}

	@Override
	boolean isProxyAuthRequired(Object response) {
		Response r = ((Response) response);
		// Both 407 from a proxy and 401 from the server count as needing credentials.
		return (r.code() == 407) || (r.code() == 401);
	}
	
	// A proxy failure is an unavailable network while a non-direct proxy is configured.
	@Override
	boolean isProxyFailure (Exception webEx) {
		OkHttpClient client = getClient();
		// Besides the case where the network is unavailable and a non-direct proxy is set, an
		// exception whose toString equals "Proxy..." also counts as a proxy failure.
		boolean proxyFailure = 
					((NetworkException) webEx).toString().equals("Proxy...") || 
					(((NetworkException) webEx).isUnavailable() && 
						(client.proxy() != null) && 
							(client.proxy().type() != Proxy.Type.DIRECT));
		
		if (proxyFailure)
				Logger.getInstance().writeErrorToLog("Proxy Server Access Failed");
		
		return proxyFailure;
	}
	
	@Override
	String getLastModified(Object response) {
		return ((Response) response).header("Last-Modified");
	}

	@Override
	Object execute(Object request, HttpMethod method, Ref<byte[]> response) throws NetworkException, IOException {
		
		// Codes 400 to 600 are raised as NetworkException carrying the HTTP status code.
		Response r = getClient().newCall( (Request) request).execute();
		
		// The response is closed before throwing so that its connection is released; a 503, for
		// example, raises "HTTP Status Code: 503" with code 503.
		if (r != null && r.code() >= 400 && r.code() <= 600) {
			r.close();
			throwStatus(String.format("HTTP Status Code: %d", r.code()), r.code());
		}
		
		// HEAD responses have no body, so only other methods read it; readAll drains the body
		// stream and closes it.
		if (r != null &&  method != HttpMethod.HEAD) {
			response.value = UrlCodec.readAll(r.body().byteStream());
		}
		
		// The Response is returned as an Object so that the response-taking overrides can cast it
		// back.
		return r;
		
	}

	@Override
	void throwStatus(String string, int networkunavailable) throws NetworkException {
		// Code 101, which throwUnavailable passes, is the only value isUnavailable recognises.
		throw new NetworkException(string, networkunavailable);

	}
}
