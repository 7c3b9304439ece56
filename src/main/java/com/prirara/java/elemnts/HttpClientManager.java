/*
 * Builds and tears down one Apache HttpClient held in the public client field. createClient sets a
 * 5-second connect timeout, registers http on port 80 and https on port 443, and backs the client
 * with a thread-safe pooled connection manager. shutdown2 closes expired and idle connections,
 * shuts the manager down and nulls the field. usesProxy reads the client's parameters, so
 * createClient must have run first.
 */
package com.prirara.java.elemnts;

import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpClientManager {
	
	public HttpClient client = null;
	
	public HttpClientManager(){
		
	}
	
	public void createClient(){
		
		BasicHttpParams http_params = new BasicHttpParams();	
		HttpConnectionParams.setConnectionTimeout(http_params, 5000);
				
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();		
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(http_params, schemeRegistry);
		client = new DefaultHttpClient(cm, http_params);		
	}
	
	public void shutdown2(){
		
		if (client != null){
			  client.getConnectionManager().closeExpiredConnections();
			  client.getConnectionManager().closeIdleConnections(30L, TimeUnit.SECONDS);
			  client.getConnectionManager().shutdown();
		}				
		client = null;
	}
	
	public boolean usesProxy(){		
		// Checks only for a default proxy set in the client's parameters; a client made by
		// createClient has none unless a caller adds one.
		return (client.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY) != null);
	}
}
