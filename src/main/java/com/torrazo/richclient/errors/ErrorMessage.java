/*
 * Turns an XML error reply from a server session into text a user can read. The constructor hands
 * the reply to an XmlDocumentReader with this object as its handler, so the message, code and
 * server name are filled in through handleElement. buildMessage then picks the wording from the
 * code and the client context's message strings, and adds the server and application details. If
 * parsing throws a RuntimeException, only the parse-failed text is shown.
 */
package com.torrazo.richclient.errors;

import android.util.Xml;

import com.prirara.java.elemnts.NamedValuesList;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.monitor.XmlDocumentReader;
import com.torrazo.richclient.session.ServerSession;
import com.torrazo.util.DeviceInfo;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;
import com.torrazo.util.XmlHandler;

import java.io.UnsupportedEncodingException;

public class ErrorMessage implements XmlHandler {
	
	private ServerSession owner;
	private String server;
	private String errorMessage;
	private int errorCode;
	/**
	 * Set only when parsing threw a RuntimeException, and it replaces the whole text built by
	 * buildMessage.
	 */
	private boolean parseFailed;
	
	
	public final ServerSession getOwner() {
		return owner;
	}


	public ErrorMessage(ServerSession owner, String errorMessage) {	  
		this.owner = owner;
		
		try {
			XmlDocumentReader parser = new XmlDocumentReader(this);
			// A null errorMessage throws NullPointerException here, which is a RuntimeException,
			// so it also ends with parseFailed set.
			parser.parse(errorMessage.getBytes(Xml.Encoding.UTF_8.toString()));

		} catch (RuntimeException e) {
			Logger.getInstance().writeExceptionToLog(e);
			GeneralUtils.printException( e, System.err);
			parseFailed = true;
			
		} catch (UnsupportedEncodingException e) {
			// Here parseFailed stays false, so buildMessage still runs its normal path on whatever
			// fields are set.
			e.printStackTrace();
		}
	}

	@Override
	public final void handleElement(String elementName, String value, NamedValuesList attrs) {
		
		// Element names are matched exactly and with case, so "ErrMsg" falls through to the
		// unknown-element log.
		if (elementName.equals("errmsg")) {
			errorMessage = value;
		}
		else if (elementName.equals("errcode")) {
			try {
				errorCode = Integer.parseInt(value);
			}
			catch (NumberFormatException e) {
				// A non-numeric code becomes 0, which reaches the default case of buildMessage and
				// shows the errmsg text.
				errorCode = 0;
			}
        }
		else if (elementName.equals("server")) {
			server = value;
        }
		else if (elementName.equals("appname") ||
				 elementName.equals("prgname") ||
				 elementName.equals("arguments")||
				 elementName.equals("username") ||
				 elementName.equals("xmlerr")) {
			// known elements that are not used
			
		}
		else {
			// Other elements are only logged, and parsing goes on.
			Logger.getInstance().writeErrorToLog(String.format("Unknown element %s", elementName));
		}
	}

	public final int getErrorCode() {
		return errorCode;
	}

	public final String buildMessage() {
		StringBuilder errorText = new StringBuilder();

		if (parseFailed) {
			errorText.append(ClientContext.getInstance().getMessageString(ErrorCodes.PARSE_FAILED));
		}
		else {

			switch (errorCode) {
			case -197:
				if (getOwner().isTimedOut()) {
					// The context timeout is integer-divided by 600 before the units string is
					// added, so 1200 shows as 2 and 599 as 0.
					errorText.append(String.format("%s (%d %s)", ClientContext.getInstance().getMessageString(ErrorCodes.TIMED_OUT),
					        (ClientContext.getInstance().getEnvironment().getContextTimeout() / 600), ClientContext.getInstance().getMessageString(ErrorCodes.TIMEOUT_UNITS)));
				}
				else {
					// Shows the ERROR_197 text followed by the code itself, for example "(-197).".
					errorText.append(String.format("%s (%d).", ClientContext.getInstance().getMessageString(ErrorCodes.ERROR_197),
					        errorCode));
				}
				break;
			case -157:
				errorText.append(ClientContext.getInstance().getMessageString(ErrorCodes.ERROR_157));
				break;
			case -133:
	            errorText.append( ClientContext.getInstance().getMessageString(ErrorCodes.ERROR_133));
	            break;            
			default:
				// If no errmsg element was seen, the field is null and StringBuilder appends the
				// text "null".
				errorText.append(errorMessage);
			}
			// Two separators leave a blank line between the message and the details below it.
			errorText.append(DeviceInfo.lineSeparator+DeviceInfo.lineSeparator);
			
			// The server line is shown only when the client is not local: the client's own server,
			// then " --> " and the server from the reply if that is not empty.
			if (!ClientContext.getInstance().isLocal()) {
				errorText.append(ClientContext.getInstance().getMessageString(ErrorCodes.SERVER_LABEL)+":\t\t");
				errorText.append(ClientContext.getInstance().getServer());
				if (!TextUtils.isEmpty(server)) {
					errorText.append(" --> ");
					errorText.append(server);				
				}
				errorText.append(DeviceInfo.lineSeparator);
			}
			
			errorText.append(ClientContext.getInstance().getMessageString(ErrorCodes.APPLICATION_LABEL)+":\t\"");
			
			errorText.append(ClientContext.getInstance().getAppName());
			errorText.append("\" (\"");
			
			String appName = ClientContext.getInstance().getDisplayName();
			
			// An empty display name is replaced by the default display name, so the parentheses
			// are never left blank.
			appName = TextUtils.isEmpty(appName)? ClientContext.getInstance().getDefaultDisplayName():appName;
						
			errorText.append(appName);
			errorText.append("\")");
		}

		return errorText.toString();
	}
}
