/*
 * Holds server host, port, user name and password, read from the current client context by
 * loadSettings and reset to null by clear.
 */
package com.torrazo.richclient.cache3;

import com.torrazo.richclient.ClientContext;
import com.torrazo.util.ErrorCodes;

import org.apache.http.HttpException;

public class ServerConfig {

private String password;  // Authorization credentials
private String userName;
private String serverHost;
private String serverPort;

/**
 * loads ServerSettings
 */
public final void loadSettings(){
	
	try{		 
	this.serverPort = ClientContext.getCurrent().getSetting(ErrorCodes.SERVER_PORT);
	this.password = ClientContext.getCurrent().getSetting(ErrorCodes.PASSWORD);
	this.userName = ClientContext.getCurrent().getSetting(ErrorCodes.USER_NAME);
	this.serverHost = ClientContext.getCurrent().getSetting(ErrorCodes.SERVER_HOST);
	}
	catch(Exception ex){
		// Only HttpException is rethrown, unchecked; other failures are swallowed, keeping the
		// fields read before the failure.
		if (ex instanceof HttpException) throw sneakyThrow(ex);
	}
}

/**
 * Drops the loaded settings, the credentials among them.
 */
public final void clear() {
	this.serverPort = null;
	this.password = null;
	this.userName = null;
	this.serverHost = null;
}

@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	throw (T) thrown;
}
	
}
