/*
 * Holds application-wide static hooks that the HTTP transports call through the static helpers at
 * the bottom of the class. Each helper checks its hook for null and falls back to a default when
 * the hook is unset: a timeout of 5000, an empty session id, compression enabled, an empty proxy
 * host and a counter of 0. The notify helpers do nothing when no listener is set. Hooks are plain
 * public fields, so the host application assigns them directly.
 */
package com.torrazo.http;

public final class HttpConfig {

	public static TimeoutProvider timeoutProvider;
	public static ProgressListener progressListener;
	public static  HttpLibraryKind libraryKind;
	public static  SessionIdProvider sessionIdProvider;
	public static CompressionProvider compressionProvider;
	/**
	 * getProxyHost reads the proxyHost field below, not this proxyHostProvider field.
	 */
	public static  ProxyHandler proxyHostProvider;
	public static  ProxyHostProvider proxyHost;
	public static  ConnectionHandler connectionHandler;
	public static  SessionCounterProvider sessionCounterProvider;
	public static  SessionCounterListener sessionCounterListener;

	public interface TimeoutProvider {
		public int getTimeout();
	}

	public interface ProgressListener {
		public void onProgress(long bytesTransferred, long totalBytes);
	}

	public interface HttpLibraryKind {
	}

	public interface SessionIdProvider {
		public String get();
	}

	public interface CompressionProvider {
		public boolean isEnabled();
	}

	public static  interface ProxyHandler {
	}

	public interface ConnectionHandler {
	}

	public interface ProxyHostProvider {
		public String get();
	}

	public interface SessionCounterProvider {
		public long get();
	}

	public interface SessionCounterListener {
		public void onSessionCounter(long c);
	}

	////////////////////////////////////////////////////////////////////////////
	//INTERNAL API BELOW
	////////////////////////////////////////////////////////////////////////////
	public static int getTimeout(){
		// The value feeds the connection timeout in milliseconds when a transport passes it on.
		if(timeoutProvider != null)
				return timeoutProvider.getTimeout();
			else
				return 5000;//5 seconds
	}

	public static void notifyProgress(long bytesTransferred, long totalBytes) {
		if(progressListener != null){
			progressListener.onProgress(bytesTransferred, totalBytes);
		}
	}

	public static String getSessionId() {

		if(sessionIdProvider != null){
			return sessionIdProvider.get();
		}
		return "";
	}

	public static boolean isCompressionEnabled() {
		if(compressionProvider != null){
			return compressionProvider.isEnabled();
		}
		// Compression counts as enabled when no provider is set, which makes ApacheHttpTransport
		// log "-" in place of the host.
		return true;
	}

	public static String getProxyHost() {
		if(proxyHost != null){
			return proxyHost.get();
		}
		return "";
	}

	public static long getSessionCounter() {
		if(sessionCounterProvider != null){
			return sessionCounterProvider.get();
		}
		return 0;
	}

	public static void notifySessionCounter(long c) {
		// ApacheHttpTransport.handleResponse calls this with the counter value parsed from a
		// response header.
		if(sessionCounterListener != null){
			sessionCounterListener.onSessionCounter(c);
		}
	}
}
