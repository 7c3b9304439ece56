/*
 * Implements the transport hooks of HttpClientBase on top of the Apache HTTP client, working with
 * the shared HttpClientManager that CoreApplication holds. createRequest builds a POST, a GET and
 * a HEAD request for one URL and gives all three the same timeout and headers. It then keeps the
 * one that matches the method and, for POST, attaches the body. execute recreates the client
 * before every call, turns statuses 400 to 600 into HttpStatusException, and reads the body into
 * contentRef unless the method is HEAD. Requests and responses reach these hooks as Object, so
 * each hook casts them back to Apache types; session id, compression flag, proxy host and session
 * counter come from HttpConfig.
 */
package com.torrazo.http;

import com.prirara.java.elemnts.HttpClientManager;
import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.core.CoreApplication;
import com.torrazo.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class is a wrapper for the Apache HTTP library methods.<br>
 * Request objects are instances of {@link HttpRequestBase}.<br>
 * Response objects are instances of {@link HttpResponse}.
 *
 */
public class ApacheHttpTransport extends HttpClientBase {

	/**
	 * The returned object is an HttpRequestBase subclass, and the other hooks, such as getHost and
	 * execute, cast it back.
	 */
	@Override
	Object buildRequest(String url, int timeout, String WebServiceName, boolean useHTTPProxy, HttpMethod method, String mimeType, Object toSend) {
		return createRequest(url, timeout, WebServiceName, useHTTPProxy, method, mimeType, toSend);
	}
	
	@Override
	void handleResponse(Object responseObj) {
		HttpResponse response = (HttpResponse)responseObj;
		// Logging and the counter lookup happen only when the response carries headers; passing
		// true to formatHeaders keeps only headers whose names start with "Mg".
		if (response.getAllHeaders().length > 0) {
			Logger.getInstance().info("Incoming Headers : " + formatHeaders(response.getAllHeaders(), true));
			HttpResponse resp = (HttpResponse) response;
			String valNextSessionCnt = null;

			if (resp != null) {
				// getFirstHeader returns null when the header is absent, so the counter stays null
				// and HttpConfig is not notified.
				Header nextSessionCntHeader = resp.getFirstHeader("MgxpaNextSessionCounter");
				if (nextSessionCntHeader != null)
					valNextSessionCnt = nextSessionCntHeader.getValue();
			}

			// Long.parseLong throws NumberFormatException on a non-numeric header value, and that
			// exception reaches the caller.
			if (valNextSessionCnt != null)
				HttpConfig.notifySessionCounter(Long.parseLong(valNextSessionCnt));
		}
	}
	
	@Override
	void throwUnavailable() throws HttpStatusException {
		throw new HttpStatusException("Network unavailable", 101);
	}

	/**
	 * Creates an apache http request based on the given http method
	 */
	HttpRequest createRequest(String url, int timeout, String WebServiceName,
			boolean useHTTPProxy, HttpMethod method, String mimeType,
			Object toSend) {
		// r stays null unless method is POST, GET or HEAD, so callers must pass one of those
		// three.
		HttpRequest r = null;

		// All three request kinds are built up front so that addCommonHeaders can fill each of
		// them with the same headers before one is chosen.
		HttpPost postReq = new HttpPost(url);
		HttpGet getReq = new HttpGet(url);
		HttpHead headReq = new HttpHead(url);
		
		HttpParams params;
		params = postReq.getParams();
		// Each request has its own params, so the connection timeout must be set on all three
		// separately.
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		params = getReq.getParams();  
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		params = headReq.getParams();  
		HttpConnectionParams.setConnectionTimeout(params, timeout);

		// The Ref wrappers let addCommonHeaders hand back request objects, which are read back out
		// just below.
		Ref<HttpPost> postReqRef = new Ref<HttpPost>(postReq);
		Ref<HttpGet> getReqRef = new Ref<HttpGet>(getReq);
		Ref<HttpHead> headReqRef = new Ref<HttpHead>(headReq);

		addCommonHeaders(WebServiceName, getCompressionLevel(),
				useHTTPProxy, postReqRef, getReqRef,
				headReqRef);
		
		//may have been modified in the call above
		postReq = postReqRef.value;
		getReq = getReqRef.value;
		headReq = headReqRef.value;
		
		if (method == HttpMethod.POST)
			r = postReq;
		else if (method == HttpMethod.GET)
			r = getReq;
		else if (method == HttpMethod.HEAD)
			r = headReq;
		
		// For a GET, the size logged is that of its query; a URL without one logs -1.
		if (Logger.getInstance().getLevel() == Logger.LogLevel.BASIC) {
			String query = ((HttpRequestBase)r).getURI().getQuery();
			// Elapsed time is logged as 0 because the request has not been sent yet, and the host
			// shows as "-" whenever compression is enabled.
			Logger.getInstance().logMessage(Logger.MessageDirection.MESSAGE_LEAVING, HttpConfig.getProxyHost(), HttpConfig.getSessionCounter(), WebServiceName, 
					(HttpConfig.isCompressionEnabled() ? "-" : ((HttpRequestBase)r).getURI().getHost()),0,
		    303, r.getAllHeaders(), (r instanceof HttpGet && query != null ? query.length() - 1: -1));
		}

		// Only POST gets a body, because setBody casts the request to HttpPost.
		if (method == HttpClientBase.HttpMethod.POST) {
			try {
				setBody(mimeType, toSend, r);
			} catch (UnsupportedEncodingException e) {
				// An encoding failure is only printed, and the POST is still returned without a
				// body.
				e.printStackTrace();
			}
		}
		return r;
	}
	
	
	/**
	 * Builds a run of "name:value " pairs, each followed by a space; with onlyMGX true, headers
	 * A:1 and MgX:2 give "MgX:2 ".
	 */
	private StringBuilder formatHeaders(Header[] headers, boolean onlyMGX) {
		String[] headerNames = new String[headers.length];
		int i;
		for (i = 0; i < headers.length; ++i)
			headerNames[i] = headers[i].getName();
		StringBuilder sVals = new StringBuilder();
		for (i = 0; i < headers.length; ++i) {
			if (!onlyMGX || headerNames[i].startsWith("Mg"))
				sVals.append(String.format("%s:%s ", headerNames[i], headers[i].getValue()));
		}
		return sVals;
	}
	
	/**
	 * Adds an identical header set to all three requests in this order: the session id, the
	 * compression level, the optional compressed flag, the extra headers, and then cookies.
	 */
	private void addCommonHeaders(String commandName,
			String compressionLevel, boolean useHTTPProxy,
			Ref<HttpPost> postReqRef, Ref<HttpGet> getReqRef, Ref<HttpHead> headReqRef) {

		postReqRef.value.addHeader("MgxpaRIAglobalUniqueSessionID", HttpConfig.getSessionId());
		getReqRef.value.addHeader("MgxpaRIAglobalUniqueSessionID", HttpConfig.getSessionId());
		headReqRef.value.addHeader("MgxpaRIAglobalUniqueSessionID", HttpConfig.getSessionId());
		
		postReqRef.value.addHeader("MgxpaCompressionLevel", getCompressionLevel());
		getReqRef.value.addHeader("MgxpaCompressionLevel", getCompressionLevel());
		headReqRef.value.addHeader("MgxpaCompressionLevel", getCompressionLevel());

		// The compressed-message flag is added only when useHTTPProxy is true.
		if (useHTTPProxy) {
			postReqRef.value.addHeader("MgxpaCompressedMessage", "Y");
			getReqRef.value.addHeader("MgxpaCompressedMessage", "Y");
			headReqRef.value.addHeader("MgxpaCompressedMessage", "Y");
		}
		// Add extra headers
		for (int i = 0; i < headers.size(); i++) {
			// Each value is looked up by name in the inherited headers collection rather than by
			// index i.
			String headerName = headers.getName(i);
			postReqRef.value.addHeader(headerName,
					headers.getValue(headerName));
			getReqRef.value.addHeader(headerName,
					headers.getValue(headerName));
			headReqRef.value.addHeader(headerName,
					headers.getValue(headerName));
		}
		// Add cookies
		String cookieValue = "";
		// Cookies are joined as "name=value;" and the final ';' is trimmed, so a=1 and b=2 give
		// "a=1;b=2"; a non-null but empty collection still adds an empty Cookie header.
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				cookieValue += String.format("%s=%s;", cookie.getName(),
						cookie.getValue());
			}
			Character[] trimChars = { ';' };
			
			cookieValue = new String(TextUtils.trimTrailing(cookieValue, trimChars));
			postReqRef.value.addHeader("Cookie", cookieValue);
			getReqRef.value.addHeader("Cookie", cookieValue);
			headReqRef.value.addHeader("Cookie", cookieValue);
		}
	}
	
	private void setBody(String mimeType, Object toSend, Object requestObject) throws UnsupportedEncodingException {

		HttpRequest r = (HttpRequest)requestObject;
		// toSend is converted to bytes by the inherited toBytes, and those bytes become the whole
		// POST entity.
		ByteArrayEntity postEntity = new ByteArrayEntity(toBytes(toSend));
		((HttpPost)r).setEntity(postEntity);
		// setHeader replaces any Content-Type already present; when mimeType is null, the request
		// keeps whatever it already had.
		if (mimeType != null)
		r.setHeader("Content-Type", mimeType);
	}
	
	/**
	 * execute and isProxyFailure both work on this one application-wide HttpClientManager.
	 */
	private HttpClientManager getRequester() { 
		return CoreApplication.getInstance().g_HttpRequester;
	}
	

	@Override
	void logOutgoingHeaders(Object reqObj) {
		HttpRequest req = (HttpRequest) reqObj;
		if (req != null && req.getAllHeaders().length > 0) {
			// Unlike incoming headers, outgoing headers are logged in full, with no name filter.
			Logger.getInstance().info("Outgoing Headers : " + formatHeaders(req.getAllHeaders(), false));
			
		}
	}
	
	@Override
	void logEntering(Object reqObj,Object resp,String commandName ,long elapsedTime)
	{
		HttpResponse response = (HttpResponse)resp;
		
		// A bodiless response (the reply to a HEAD) has no entity and logs a length of 0.
		if (Logger.getInstance().getLevel() == Logger.LogLevel.BASIC) {
			Logger.getInstance().logMessage(Logger.MessageDirection.MESSAGE_ENTERING, HttpConfig.getProxyHost(), HttpConfig.getSessionCounter(), commandName, 
					(HttpConfig.isCompressionEnabled() ? "-" : getHost(reqObj)),
				 elapsedTime, response.getStatusLine().getStatusCode(), response.getAllHeaders(),
				 response.getEntity() != null ? response.getEntity().getContentLength() : 0);
		}
	}
	
	@Override
	boolean isNetworkError(Exception e) {
		// Every HttpStatusException counts as a network error, including the 400 to 600 status
		// errors that execute throws.
		return (e instanceof HttpStatusException);
	}

	@Override
	String getHost(Object reqObj) {
		return ((HttpRequestBase)reqObj).getURI().getHost();
	}


	/**
	 * Determines whether proxy auth is needed.
	 * @param resp
	 * @return
	 */
	@Override
	boolean isProxyAuthRequired(Object resp) {
		HttpResponse response = (HttpResponse) resp;
		// Both 407 (proxy authentication) and 401 (unauthorized) are reported as requiring
		// authentication.
		return ((response.getStatusLine().getStatusCode() == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED
				 || response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED));
	}
	

	/**
	 * Indicates that a proxy access failure has occurred.
	 * @return
	 */
	@Override
	boolean isProxyFailure(Exception e) {
		boolean isProxyFailure = false;
		HttpClientManager requester = getRequester();
		// The cast throws ClassCastException for any other exception type, so callers must pass an
		// HttpStatusException.
		HttpStatusException ex = (HttpStatusException)e;
		// A failure counts as a proxy failure when the exception's toString is exactly "Proxy...";
		// otherwise an unavailable error counts only if the requester uses a proxy.
		if (ex.toString().equals("Proxy..."))
			isProxyFailure = true;
		else if (ex.isUnavailable())
			isProxyFailure = requester.usesProxy();
			
		if(isProxyFailure)
			Logger.getInstance().warn("Proxy Server Access Failed");

		return isProxyFailure;
	}
	
	
	/**
	 * Returns the Last-Modified header value
	 * @param resp
	 * @return
	 */
	@Override
	String getLastModified(Object resp) {
		HttpResponse response = (HttpResponse) resp;
		// getFirstHeader returns null when there is no Last-Modified header, so that header must
		// be present.
		return response.getFirstHeader("Last-Modified").getValue();
	}
	
	@Override
    void throwStatus(String msg, int err) throws HttpStatusException {
		throw new HttpStatusException(msg, err);
	}
	
	@Override
	Object execute(Object reqObject,  HttpClientBase.HttpMethod method, Ref<byte[]> contentRef) throws IOException, HttpStatusException {
		HttpClientManager requester = getRequester();
		HttpResponse response = null;
		
		// When no client exists, nothing is sent: the method returns null and contentRef is left
		// unchanged.
		if (requester.client != null) {
			// The client is shut down and recreated before every request, so no client state is
			// kept from one call to the next.
			requester.shutdown2();
			requester.createClient();
			response = requester.client.execute((HttpUriRequest) reqObject);
			// Statuses 400 through 600 inclusive raise HttpStatusException with the status code
			// before any body is read.
			if (response != null && (response.getStatusLine().getStatusCode() >= 400 && response.getStatusLine().getStatusCode() <= 600))  
				throw new HttpStatusException(String.format("HTTP Status Code: %d", response.getStatusLine().getStatusCode()), response.getStatusLine().getStatusCode());
		}

		if (response != null) {
			if (method != HttpClientBase.HttpMethod.HEAD) {
				InputStream input = null;
				// The whole body is read into memory through UrlCodec.readAll and handed back
				// through contentRef.
				input = response.getEntity().getContent();
				contentRef.value = UrlCodec.readAll(input);
			}

		}

		if(requester.client != null){
			// Expired pooled connections of the new client are closed after the body has been
			// read.
			requester.client.getConnectionManager().closeExpiredConnections();
		}	
		
		return response;
		
	}
}
