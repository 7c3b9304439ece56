package com.torrazo.richclient.env;

import android.util.Xml;

import com.prirara.java.elemnts.NamedValuesList;
import com.prirara.java.elemnts.Ref;
import com.prirara.java.elemnts.TextUtils;
import com.torrazo.util.ErrorCodes;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.Logger;
import com.torrazo.util.StringUtils2;
import com.torrazo.util.XmlHandler;
import com.torrazo.richclient.ClientContext;
import com.torrazo.richclient.ClientLauncher;
import com.torrazo.richclient.monitor.XmlDocumentReader;
import com.torrazo.richclient.runtime.MGDataManager;
import com.torrazo.richclient.runtime.Task;
import com.torrazo.unipaas.ClientManager;
import com.torrazo.unipaas.management.gui.MenuSet;
import com.torrazo.xml.XmlTokenizer;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class LanguageData {
	private static final Object lock = new Object();
	private String constMessagesUrl;
	private String langFileContent;
	private String mlsFileUrl;
	private String mlsContent;
	private Hashtable messages; // will contain all the messages according to the default engish language 
								 
	private Hashtable mlsMessages; // will contain all the messages according to the mls language

	public final void init() {
		XmlTokenizer tokenizer = ClientContext.getInstance().getParser();
		String tagName;
		
		// Reads tags until parseTag returns false on "/language", an unknown tag or a null name,
		// then builds the message table.
		do {
			tagName = tokenizer.getTagName();
		}	while (parseTag(tokenizer, tagName));
		
		// build the messages table according to error codes from the languages
		// resource file.
		loadConstMessages();
	}
	
	private boolean parseTag(XmlTokenizer tokenizer, String tagName) {
		if (tagName == null) 
			return false; // something went wrong when passing tags
		
		if (tagName.equals("language"))
			tokenizer.setPosition(tokenizer.getXml().indexOf(">", tokenizer.getPosition()) + 1);
		else if (tagName.equals("ConstMessages")) {
			tokenizer.setPosition(tokenizer.getXml().indexOf(">", tokenizer.getPosition()) + 1);
			int index = tokenizer.getXml().indexOf("<", tokenizer.getPosition());
			constMessagesUrl = tokenizer.readChars(index);
			tokenizer.setPosition(index);
		} else if (tagName.equals("ConstLangFileContent")) {
			tokenizer.setPosition(tokenizer.getXml().indexOf(">", tokenizer.getPosition()) + 1);
			// The content ends two chars before the closing tag name, just before its "</".
			int index = tokenizer.getXml().indexOf("ConstLangFileContent", tokenizer.getPosition()) - 2;
			langFileContent = tokenizer.readChars(index);
			tokenizer.setPosition(index);
		} else if (tagName.equals("MlsContent")) {
			tokenizer.setPosition(tokenizer.getXml().indexOf(">", tokenizer.getPosition()) + 1);
			int index = tokenizer.getXml().indexOf("MlsContent", tokenizer.getPosition()) - 2;
			mlsContent = tokenizer.readChars(index);
			tokenizer.setPosition(index);

			// new MLS content: drop the current table so it is reloaded, and refresh the windows
			if (!TextUtils.isEmpty(mlsContent)) {
				if (mlsMessages != null) {
					mlsMessages.clear();
					mlsMessages = null;
				}
				// in case of changing a language at runtime
				refreshWindows();
			}

			// an empty content is stored as null
			if (TextUtils.isEmpty(mlsContent) && mlsContent != null) {
				mlsContent = null;
				if (mlsMessages != null) {
					mlsMessages.clear();
					mlsMessages = null;
					// in case of changing a language at runtime
					refreshWindows();
				}
			}
		} else if (tagName.equals("MlsFileUrl")) { // complete mls cache file
			tokenizer.setPosition(tokenizer.getXml().indexOf(">", tokenizer.getPosition()) + 1);
			int index = tokenizer.getXml().indexOf("<", tokenizer.getPosition());
			mlsFileUrl = tokenizer.readChars(index).trim();

			// A new file URL drops the cached table so it is reloaded lazily from the new file.
			if (!TextUtils.isEmpty(mlsFileUrl)) {
				if (mlsMessages != null) {
					mlsMessages.clear();
					mlsMessages = null;
				}
				refreshWindows();
			} else if (TextUtils.isEmpty(mlsFileUrl) && mlsFileUrl != null) {
				mlsFileUrl = null;
				if (mlsMessages != null) {
					mlsMessages.clear();
					mlsMessages = null;
					refreshWindows();
				}
			}
			tokenizer.setPosition(index);
		} else if (tagName.equals("/ConstMessages") || tagName.equals("/MlsFileUrl") || tagName.equals("/ConstLangFileContent")
				|| tagName.equals("/MlsContent"))
			tokenizer.skipTag(); // out of tag "language"
		else if (tagName.equals("/language")) {
			tokenizer.skipTag(); // out of tag root
			return false;
		}

		else {
			Logger.getInstance().writeErrorToLog("There is no such tag in LanguageData.initInnerObjects(): " + tagName);
			return false;
		}
		return true;
	}

	/**
	 * Fills the table on first use with the built-in defaults, then lets the ErrorCodes section
	 * overwrite matching codes.
	 */
	public final String getMessage(String messageCode) {
		if (messages == null) {
			loadDefaultMessages();
			synchronized (lock) {
				parseErrorCodes();
			}
		}

		return (String) messages.get(messageCode);
	}

	/**
	 * Build the messages table from the message file URL or from the embedded content,
	 * according to the ErrorCodes section.
	 */
	private void loadConstMessages() {
		byte[] xml;
		try {
			String strContent = null;
			if (constMessagesUrl != null || langFileContent != null) {
				// If our messages are external we need to read them.
				if (constMessagesUrl != null) {
					// fetch external resources
					try {
						xml = ClientLauncher.fetchBytes(constMessagesUrl, false);
						strContent = new String(xml, 0, xml.length, Xml.Encoding.UTF_8.toString());
					} catch (Exception e) {
						Logger.getInstance().writeErrorToLog(String.format("Unknown message file: \"%1$s\"", constMessagesUrl));
					}
				} else
					strContent = langFileContent;

				// if there is a message file content
				if (strContent != null) {
					// take the program constants out of the content
					int programStart = strContent.indexOf("<ErrorCodes>");
					// If either ErrorCodes tag is absent, substring throws and the outer catch
					// logs it, leaving the table unchanged.
					int programEnd = strContent.indexOf("</ErrorCodes>") + "</ErrorCodes>".length();
					xml = strContent.substring(programStart, programEnd).getBytes(Xml.Encoding.UTF_8.toString());
					parseErrorMessages(xml);
				}
			} else
				Logger.getInstance().writeDevToLog("'constMessagesUrl' and 'constMessagesContent' were not initialized.");
		} catch (Exception e) {
			Logger.getInstance().writeExceptionToLog(e);
		}
	}
	
	private void loadDefaultMessages() {
		messages = new Hashtable();
		for (int i = 0; i <= ErrorCodes.defaultMessages.length - 1; i++)
			messages.put(ErrorCodes.defaultMessages[i].code, ErrorCodes.defaultMessages[i].text);
	}
	/**
	 * Build the messages table from the ErrorCodes section of the message file or content.
	 */
	private void parseErrorCodes() {
		int start;
		int end;
		String strContent = null;
		byte[] xml;

		if (constMessagesUrl != null || langFileContent != null) {
			if (constMessagesUrl != null) {
				// fetch external resources
				try {
					try {
						xml = ClientLauncher.fetchBytes(constMessagesUrl, false);
					} catch (Exception e) {
						e.printStackTrace();
						xml = null;
					}
					try {
						// A failed fetch leaves xml null, so this line throws a
						// NullPointerException that the outer catch turns into an "Unknown message
						// file" log.
						strContent = new String(xml, 0, xml.length, Xml.Encoding.UTF_8.toString());
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} catch (RuntimeException e1) {
					Logger.getInstance().writeErrorToLog(String.format("Unknown message file: \"%s\"", constMessagesUrl));
				}
			} else
				strContent = langFileContent;

			if (strContent != null) {
				// take the program constants out of the content
				start = strContent.indexOf("<ErrorCodes>");
				end = strContent.indexOf("</ErrorCodes>") + "</ErrorCodes>".length();
				// A missing ErrorCodes section leaves the default messages in place.
				if (start < 0 || strContent.indexOf("</ErrorCodes>") < start)
					return;
				String inputStr = strContent.substring(start, end);
				try {
					xml = (inputStr).getBytes(Xml.Encoding.UTF_8.toString());
					parseErrorMessages(xml);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		} else
			Logger.getInstance().writeDevToLog("'constMessagesUrl' and 'constMessagesContent' were not initialized.");
	}

	/**
	 * Build the messages table according to the xml that built according to the
	 * errorCodes tags.
	 */
	private void parseErrorMessages(byte[] xml) {
		if (xml != null) {
			try {
				new ErrorMessageHandler(this, xml);
			} catch (RuntimeException e1) {
				Logger.getInstance().writeExceptionToLog(e1);
			}
		}
	}

	/**
	 * Inner class that parses the error code xml and inserts each error message into the message list
	 * 
	 */
	public class ErrorMessageHandler implements XmlHandler {

		private LanguageData languageData;

		public ErrorMessageHandler(LanguageData aLanguageData, byte[] xml) {
			// create the parser
			this.languageData = aLanguageData;
			XmlDocumentReader xdr = new XmlDocumentReader(this);
			xdr.parse(xml);
		}

		public final LanguageData getLanguageData() {
			return languageData;
		}

		@Override
		public final void handleElement(String tag, String data, NamedValuesList attrs) {
			String id = "";
			String msg = "";
			if (tag.equals("ErrorMessage")) {
				id = attrs.getJoinedValues("id");
				msg = data;
				// Writes into the shared messages table, so a later ErrorMessage with the same id
				// wins.
				getLanguageData().messages.put(id, msg); // add key-value to hash
			}
		}
	}

	public final String getMlsMessage(String key) {
		String msg = "";

		//return the received key if mls content was not provided
		if (mlsFileUrl == null && mlsContent == null)
			return key;

		try {
			if (mlsMessages == null) {

				// Double-checked so that only one thread builds the table; others wait on the lock
				// and then reuse it.
				synchronized (lock) {
					// To prevent double parsing, check again
					if (mlsMessages == null) {
						loadMlsTable();
					}
				}
			}
			if (mlsMessages != null) {
				msg = (String)mlsMessages.get(key);
			}

		} catch (RuntimeException e) {
			e.printStackTrace();
			return msg;
		}
		// Keys without a translation return themselves.
		if (msg == null)
			msg = key;
		return msg;
	}

	/**
	 * The text in the session's language: its MLS translation, the text itself when there is
	 * none.
	 */
	public final String translate(String text) {
		return getMlsMessage(text);
	}

	/**
	 * Loads the MLS translation table from the inline MLS content or from the MLS file URL.
	 */
	public final void loadMlsTable() {
		byte[] data;
		try
		{
			if (mlsContent != null) {
				if (mlsContent.length() > 0) {
					String content = mlsContent + "3";
					mlsMessages = new Hashtable();
					String header = mlsContent.substring(10);
					int numEntries = TextUtils.polyHash(header, 16);
					
					String[] items = StringUtils2.splitOn(content,"\n");
					
					// Items alternate key, value, so entry i reads lines 2i and 2i+1; a count
					// above the line total throws and is caught below.
					for (int i = 0; i < numEntries * 2; i = i + 2) {
						String entry = items[i];
						String value = items[i +1];
						mlsMessages.put(entry, value);
					}
				}
			} else {
				data = ClientLauncher.fetchBytes(mlsFileUrl, false);
				if (data != null && data.length > 0) {
					int fileSize = data.length;
					mlsMessages = new Hashtable();
					try {
						// get the header from the end of the file
						Ref<Integer> offset = new Ref<Integer>(0);
						// The entry count is read from the last 20 bytes of the file.
						String header = TextUtils.readUtf16String(data, fileSize - 20, data.length, offset);
						// Entries start at byte 2; each string read advances offset, so every key
						// is followed directly by its value.
						int bytes2read = 2;
						int numEntries = TextUtils.polyHash(header, 16);
						for (int i = 0; i < numEntries; i++) {
							// first 2 chars is the size of "key" string
							String key = TextUtils.readUtf16String(data, bytes2read, data.length, offset);
							// first 2 chars is the size of "value" string
							String value = TextUtils.readUtf16String(data, offset.value, data.length, offset);
							bytes2read = offset.value;

							if (key != null && value != null)
								mlsMessages.put(key, value);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (RuntimeException s) {
			GeneralUtils.printException(s, System.err);
		}
	}
	/**
	 * Resets the menus of all the tasks.
	 */
	private void refreshWindows() {
		// Walks every task from index 0 through its MGData chain and resets each task's menu so
		// the new language shows.
		for (Task task = MGDataManager.getInstance().findTask(0); task != null; task = task.getMgData().getNextTask(task.getTaskIndex())) {
			MenuSet menu = ClientManager.getMenuBuilder().getMenu(task);
			if (menu != null)
				menu.resetItems();
		}
	}
}
